package web;

import com.evmefen.wa.util.EomDb;

/**
 * Maps a web aggregation id, taken from the WEB_AGGREGATION_ID path parameter, to its EomDb.
 */
public interface AggregationResolver {
    /**
     * Path parameter
     */
    String WEB_AGGREGATION_ID = "wagid";

    /**
     * Attribute name
     */
    String WEB_AGGREGATION_RESOLVER = "aggregationResolver";

    /**
     * Restituisce l'eomdb su cui è stata aperta la sessione
     * @param aggregationId String
     * @return EomDb
     */
    EomDb getEomDb(String aggregationId);
}
