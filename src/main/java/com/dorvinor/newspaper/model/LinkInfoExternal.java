package com.dorvinor.newspaper.model;

/** Link kind visited by LinkInfoVisitor.visitExternal: an external link (a web address). */
public class LinkInfoExternal {
}
