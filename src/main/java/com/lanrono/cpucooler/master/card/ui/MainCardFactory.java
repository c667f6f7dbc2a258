package com.lanrono.cpucooler.master.card.ui;

/**
 * Factory of CardType.MAIN_CARD, which no card has; abstract, so CardType.createFactory gives null.
 */
public abstract class MainCardFactory extends CardFactory {
}
