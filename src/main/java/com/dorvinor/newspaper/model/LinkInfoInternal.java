package com.dorvinor.newspaper.model;

/** Link kind visited by LinkInfoVisitor.visitInternal: a destination inside this document. */
public class LinkInfoInternal {
}
