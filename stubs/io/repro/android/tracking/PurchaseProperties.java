/* Stand-in for the Repro analytics service, which is not served: each call logs what it received. */
package io.repro.android.tracking;

public class PurchaseProperties {
	private String mContentName;
	private String mContentCategory;
	private int mNumItems;

	public void setContentName(String contentName) {
		mContentName = contentName;
	}

	public void setContentCategory(String contentCategory) {
		mContentCategory = contentCategory;
	}

	public void setNumItems(int numItems) {
		mNumItems = numItems;
	}

	@Override
	public String toString() {
		return "{name=" + mContentName + ", category=" + mContentCategory + ", numItems=" + mNumItems + "}";
	}
}
