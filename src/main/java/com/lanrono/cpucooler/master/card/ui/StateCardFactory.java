package com.lanrono.cpucooler.master.card.ui;

/**
 * Factory of CardType.STATE_CARD, which no card has; abstract, so CardType.createFactory gives null.
 */
public abstract class StateCardFactory extends CardFactory {
}
