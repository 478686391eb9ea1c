package com.dorvinor.newspaper.model;

/** Used to identify link type when performing action. */
public abstract class LinkInfoVisitor {

	/** Visit for external link. */
	public abstract void visitExternal(LinkInfoExternal item);

	/** Visit for remote destination. */
	public abstract void visitRemote(LinkInfoRemote item);

	/** Visit for internal destination. */
	public abstract void visitInternal(LinkInfoInternal item);
}
