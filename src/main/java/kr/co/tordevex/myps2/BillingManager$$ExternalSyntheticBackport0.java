/*
 * Declares an empty final class with no members in this package.
 */
package kr.co.tordevex.myps2;

public final class BillingManager$$ExternalSyntheticBackport0 {}
