package com.evmefen.wa.render;

import org.w3c.dom.Document;

/**
 * Per-request state. RenderServlet builds it from the session's db helper, configuration,
 * interpreter and URL generator, and stores it as request attribute
 * com.evmefen.wa.render.renderContext, so a later dispatch within the same request reuses it.
 */
public interface RequestContext
{
	public Configuration getConfiguration();
	public EomDbHelper getEomDbHelper();
	public EomDbHelperImpl getEomDbHelperImpl();
	public RequestInterpreter getRequestInterpreter();
	public URLGenerator getURLGenerator();
	public Destination getDestination();
	public WebObject getCurrentObject();
	public void setTemplateName(String templateName);
	public String getTemplateName();
	public Log getLog();

	/** restitusce il documento comprensivo di contenuto, campi di path e adjusted path aggiunti e filtri applicati */
	public Document getFilteredDocument() throws Exception;

	/** restitusce il documento comprensivo di solo contenuto e path aggiungendo i campi di AdjustedPath e di rinominare i tag labelist e linklist
	come previsto dall'applicazione dei filtri base ma non ne applica i filtri aggiuntivi */
	public Document getMetadataAndFilteredContent() throws Exception;

	/** operazione di gestione file transfer: move 
	 * @param from
	 * @param to
	 * @return true se move eseguita, false se richiesta rinomina di un oggetto web in ingresso
	 * @throws Exception se errore fatal (permessi ecc)
	 */
	public boolean fileTransferMove(String from, String to, boolean newobj, String fathersPath) throws Exception;

	/** attributo servlet in request: indica una esecuzione di pubblicazione Web o Pdf
	master (true) oppure slave (false), dove "slave" in realtà significa "senza pagination" */
	boolean isMasterPublication();

	/** indica se la pubblicazione deve essere schedulata per la successiva esecuzione */
	public boolean isScheduledPublication();

	/** registra un messaggio dell'utente per schedulazione di una pubblicazione */
	public boolean queueUserMessage(String msg);

	/**
	 * Named values attached to this request context.
	 */
	public Object setAttribute(String name, Object value);
	public Object getAttribute(String name);
	public Object removeAttribute(String name);

}
