package com.lanrono.cpucooler.master.card.ui;

/**
 * Factory of CardType.DEFAULTANIMA, which no card has; abstract, so CardType.createFactory gives null.
 */
public abstract class DefaultAnimaCardFactory extends CardFactory {
}
