/*
 * Contract for registering, removing and notifying Observer instances; observerList is implicitly
 * static and final, so one list is shared by every implementation.
 */
package com.dorvinor.newspaper.intface;

import java.util.ArrayList;
import java.util.List;

public interface Observable {
	public List<Observer> observerList = new ArrayList<Observer>();

	public void registerObserver(Observer observer);
	
	public void unRegisterObserver(Observer observer);
	
	public void notifyObservers();
}
