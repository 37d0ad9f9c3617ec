package com.evmefen.wa.render;

import EOM.InvalidPath;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/***
nota: i path da usare come destinazioni di una pubblicazione sono esclusivamente quelli relativi, ossia non
preceduti da /. Questo in modo tale che da applicazioni quali ad esempio Automatic Import e BPS si possa
correttamente ottenere l'URL.  Nel caso di destinazione root, il path chiesto preceduto da / si postfissa al
domain ottenuto da wso.
La gestione nella JSP / JSPLet nella variabile htmlBase dei valori delle destinazioni e del metodo relativo()
dell'oggetto root request é di responsabilità dell'implementazione di runtime (ad esempio RenderServlet).
 ***/

/** interfaccia che dichiara i metodi usati dal RenderServlet per ottenere informazioni sugli web objects che
devono essere pubblicati */
public interface RequestInterpreter
{
	/** inizializza l'interprete con:
	 * - la richiesta HTTP
	 * - l'istanza della servlet che sta eseguendo la pubblicazione
	 * - l'oggetto che contiene la configurazione ottenuta dal file di configurazione
	 * - un oggetto che fornisce interfacciamento verso un connettore DB (come EstensioniDb)
	 * @param req HttpServletRequest
	 * @param servlet HttpServlet
	 * @param config Configuration
	 * @param dbh EomDbHelper
	 * @return RequestInterpreter
	 */
	RequestInterpreter init(HttpServletRequest req, HttpServlet servlet, Configuration config, EomDbHelper dbh);

	/** restituisce l'oggetto che deve essere pubblicato
	 * @return the first WebObject
	 * @throws PermissionDenied
	 * @throws ObjectNotFound
	 * @throws RepositoryError
	 * @throws InvalidPath
	 * @throws Exception
	 */
	WebObject getWebObject() throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception;

	/** nel caso l'oggetto web sia di tipo Directory può essere necessario utilizzare un oggetto diverso da
	mappare al template per motivi di display. Ad esempio questo oggetto può essere ottenuto dalla relazione
	che ha tipo RelationTypeImpl.DISPLAY_OBJECT_RELATION e facendo puntare la relazione stessa sulla directory
	@return WebObject */
	WebObject getParentObject();

	/** restitusce il nome della destinazione. La destinazione identifica la coppia URL-in infoMap
	@return destination name */
	String getDestinationName();

	/** restituise il path relativo del template spcificato con la relazione (di nome "template") da document a
	template, nella cartella dei filebase ("publishing_template")
	@return path of the template */
	String getTemplateName();

	/** alcune implementazioni di runtime possono eseguire un forward della richiesta (dispatcher) ad una JSP */
	String getJspPath();
}
