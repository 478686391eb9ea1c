/*
 * Abstract common supertype for the Parcelable models; it declares no members of its own.
 */
package com.dorvinor.newspaper.model;

import android.os.Parcelable;

public abstract class BaseObject implements Parcelable {
}
