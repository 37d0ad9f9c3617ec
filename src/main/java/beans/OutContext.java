package beans;

/**
 * What the metadata handlers of one GetMetadata call write to; GetMetadata only hands it on.
 */
public interface OutContext
{
}
