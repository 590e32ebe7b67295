package com.altero.pugpig.promoslots;

import java.net.URL;

/**
 * Told by the PromoSlotsManager when its promos change and when one is pressed.
 */
public interface PromoSlotsManagerDelegate
{
	/**
	 * A promo with an ordinary link was pressed; return true to let the manager open the link.
	 */
	boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url);

	/**
	 * A promo whose link is a "pugpig:" command was pressed.
	 */
	void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url);

	/**
	 * The set of promos to show has changed.
	 */
	void promoSlotsChanged();
}
