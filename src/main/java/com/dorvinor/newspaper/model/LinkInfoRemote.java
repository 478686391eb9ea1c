package com.dorvinor.newspaper.model;

/** Link kind visited by LinkInfoVisitor.visitRemote: a destination in another document. */
public class LinkInfoRemote {
}
