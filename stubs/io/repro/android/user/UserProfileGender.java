/* Stand-in for the Repro analytics service, which is not served: each call logs what it received. */
package io.repro.android.user;

public enum UserProfileGender { OTHER, MALE, FEMALE }
