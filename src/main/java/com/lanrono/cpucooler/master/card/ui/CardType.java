/*
 * Lists card kinds, each bound to the CardFactory subclass that builds its views. createFactory
 * creates that class through its no-argument constructor and returns null when reflection fails.
 * The ordinals also serve as CardAdapter view-type ids.
 */
package com.lanrono.cpucooler.master.card.ui;

public enum CardType {

    DEFAULT(TipsCardViewHolder.class),
    LEFTBIGICON(ScreenSaverCardViewHolder.class),
    RATE(RateCardViewHolder.class),
    AD(AdCardFactory.class),
    DEFAULTANIMA(DefaultAnimaCardFactory.class),

    MAIN_CARD(MainCardFactory.class),
    COMMON_CARD(CommonCardFactory.class),
    STATE_CARD(StateCardFactory.class)
    ;

    CardType(Class<? extends CardFactory> cls) {
        factoryClass = cls;
    }

    Class<? extends CardFactory> factoryClass;

    public CardFactory createFactory() {
        try {
            return factoryClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }
    }
}
