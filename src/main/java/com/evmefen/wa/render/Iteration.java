package com.evmefen.wa.render;

/**
* Interface implemented by all iteration tags
*/
interface Iteration
{
    /**
    * Break iteration
    */
    public void breakIteration ();
}
