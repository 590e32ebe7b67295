/*
 * Holds a wishlist entry's product fields, with identity given by productID and variant alone.
 */
package com.altero.pugpig.shopping;

/**
 * POJO for product variant records
 */
class ProductVariant {
	public String productID;
	public String variant;
	public String title;
	public String subtitle;
	public String description;
	public String link;
	public String image;
	public String variantDescription;
	public String price;
	public String stock;
	
	private int hashCode = 0;
	
	public ProductVariant() {
		
	}
	public ProductVariant(String productID, String variant) {
		this.productID = productID;
		this.variant = variant;
	}
	
	@Override
	public String toString() {
		// A null variant prints as empty, so ("p1", null) gives "p1 ()", the same string as ("p1",
		// "").
		return String.format("%s (%s)", productID, (variant == null) ? "" : variant);
	}
	
	/**
	 * Matches when productIDs are equal and variants are equal or both null; a record with a null
	 * productID matches nothing here.
	 */
	private boolean equals(String productID, String variant) {
		return (this.productID != null && this.productID.equals(productID)) &&
				((this.variant != null && this.variant.equals(variant)) || 
				 (this.variant == null && variant == null));
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProductVariant) {
			return equals(((ProductVariant) obj).productID, ((ProductVariant) obj).variant);
		}
		else {
			return super.equals(obj);
		}
	}
	
	@Override
	public int hashCode() {
		// The hash of toString is cached on first use, and zero marks it as not yet computed, so a
		// string that hashes to zero is recomputed on each call.
		if (hashCode == 0) {
			hashCode = toString().hashCode();
		}
		return hashCode;
	}
}
