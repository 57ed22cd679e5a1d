/*
 * Declares an abstract class with no members; it cannot be instantiated itself.
 */
package com.lorriza.buchoeonanis.activity;

public abstract class YouTubeFailureRecoveryActivity
{
}
