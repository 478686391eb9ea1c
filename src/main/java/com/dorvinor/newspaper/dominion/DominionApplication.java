/*
 * Subclasses MainApplicatoin without adding or overriding any member, so it behaves as its parent.
 */
package com.dorvinor.newspaper.dominion;

import com.dorvinor.newspaper.MainApplicatoin;

public class DominionApplication extends MainApplicatoin {
}
