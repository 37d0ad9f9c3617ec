/*
 * Logging contract with five severity levels, each taking any object as its message.
 */
package com.evmefen.wa.render;

public interface Log
{
    public void fatal (Object msg);
    
    public void error (Object msg);
    
    public void warn (Object msg);
    
    public void info (Object msg);
    
    public void debug (Object msg);

}
