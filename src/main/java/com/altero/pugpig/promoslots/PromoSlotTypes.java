/*
 * Categories a promo slot can have, parsed from promo_type.
 */
package com.altero.pugpig.promoslots;

public enum PromoSlotTypes {
	Generic,
	Subscription,
	FreeIssue
}
