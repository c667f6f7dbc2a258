/*
 * A card's position, key, image flag and kind, ordered by position.
 */
package com.lanrono.cpucooler.master.card;

public class CardEntry implements Comparable {
	
	public enum CardType{
		AD,FUNC,INSERT
	};

	public int order;
	
	public final String key;
	public final boolean hasImage;
	public final CardType type;
	
	public CardEntry(int order,String key,CardType type){
		this(order,key,true,type);
	}
	
	public CardEntry(int order,String key,boolean hasImage){
		this(order,key,hasImage,CardType.AD);
	}
	
	public CardEntry(int order,String key,boolean hasImage,CardType type){
		this.order = order;
		this.key = key;
		this.hasImage = hasImage;
		this.type = type;
	}

	@Override
	public int compareTo(Object another) {
		return compareOrder((CardEntry) another);
	}
	
	/**
	 * On equal order an AD entry sorts before an INSERT entry, and the INSERT's order is raised by
	 * one, so comparing changes the entries being sorted; other ties compare equal.
	 */
	public int compareOrder(CardEntry another) {
		if (this.order < another.order) {
			return -1;
		} else if (this.order > another.order) {
			return 1;
		} else {
			if (another.type == CardType.AD && this.type == CardType.INSERT) {
				order++;
				return 1;
			} else if(another.type == CardType.INSERT && this.type == CardType.AD){
				another.order++;
				return -1;
			}
			return 0;
		}
	}

}
