/*
 * Lets ExposeTracker find an item's ExposeInfo on any view that implements it.
 */
package com.calbenor.base.expose;

public interface IExposeView {

    void setExposeInfo(ExposeInfo exposeInfo);

    ExposeInfo getExposeInfo();
}
