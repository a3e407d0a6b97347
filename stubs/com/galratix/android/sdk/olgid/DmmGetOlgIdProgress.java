/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid;

/** The step of getOlgId that failed. */
public enum DmmGetOlgIdProgress { OLG_ID_VALIDITY_CHECK }
