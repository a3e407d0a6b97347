/* Stand-in for the TalkingData analytics service, which is not served: each call logs what it received. */
package com.tendcloud.tenddata;

public class TDGAAccount {
	public enum AccountType { TYPE3, TYPE4 }

	private final String mAccountId;

	private TDGAAccount(String accountId) {
		mAccountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		TalkingDataGA.log("setAccount " + accountId);
		return new TDGAAccount(accountId);
	}

	public void setLevel(int level) {
		TalkingDataGA.log("setLevel " + mAccountId + " " + level);
	}

	public void setAccountName(String name) {
		TalkingDataGA.log("setAccountName " + mAccountId + " " + name);
	}

	public void setAccountType(AccountType type) {
		TalkingDataGA.log("setAccountType " + mAccountId + " " + type);
	}
}
