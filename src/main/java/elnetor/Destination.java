/*
 * Holds the settings of one publishing destination, copies them from a Config by reflection, and
 * uses them to turn repository object paths into JSP template paths, output paths and URLs, to
 * build XSLT processors, and to send finished files through queued file transfers. checkValues
 * normalizes the copied fields and builds the FtpParams chain. The path methods read pathPrefix,
 * targetUrlPrefix and hostUrl in the form checkValues leaves them. queueFileTransfer builds one
 * FtpTask per chain entry on first use, and each task runs its own AsyncFtpWorker thread, which
 * drains the task's job list under the task's monitor. Several lookups are filled lazily on first
 * use: content formats, page accessories, compiled XPath expressions and the transform cache. It
 * also renders its settings as debug text, HTML or XML, and renders an HTML page for managing the
 * transfer queues.
 */
package elnetor;

import EOM.InvalidPath;
import EOM.ObjectNotFound;
import EOM.ObjectType;
import EOM.ObjectTypeAdmin;
import EOM.ObjectTypeItem;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.Session;
import EOM.TypeNotFound;

import com.evmefen.css.PageAccessoriesImpl;
import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.render.EomDbHelperImpl;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Ftp;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;
import com.evmefen.wa.webpub.WebPubImpl;
import com.jclark.xsl.sax.OutputMethodHandlerImpl;
import com.jclark.xsl.sax.XSLProcessor;
import com.jclark.xsl.sax.XSLProcessorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Pattern;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * este objeto guarda informacion sobre un destino al cual 
 * se escriben paginas html.
 */
public class Destination implements org.xml.sax.EntityResolver, org.xml.sax.ErrorHandler {

	/**
	 * Shared by every nested class, including the worker threads; most debug messages are built
	 * only after isDebugEnabled is checked, to avoid string work when debug is off.
	 */
	static final Logger log = Logger.getLogger("dest");

	private final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Delimiter that interpolateMetadata looks for: text between two of these is evaluated as an
	 * XPath expression over the object's metadata.
	 */
	private final char BACKQ = '`';

/**
 * guarda informacion sobre los jsp a usar para servir al objeto especificado.
 * Los objetos se seleccionan segun expresion xpath dentro del codigo metadata.
 * La expresion se evalua sobre el nodo de contexto del codigo metadata del objeto
 * (metadataContextNode, o el nodo raiz si no se define).
 */
	public static class PathMap {
		/**
		 * Evaluated in getPathMap as a boolean XPath on the node that getContextNode returns; when
		 * it is null or empty, only the input pattern decides whether this map matches.
		 */
		public String metadataFilter;
		/**
		 * Tested with Perl5Matcher.contains, so it matches anywhere in the path unless the pattern
		 * anchors itself; it is also the pattern Util.substitute uses for jsp and output, so
		 * groups it captures can be referenced there.
		 */
		public Perl5Pattern input;
		/**
		 * Applied to the object path to get a JSP path, which is then passed through
		 * interpolateMetadata; when null, getJspFromPattern returns null and the callers fall back
		 * to their default JSP lookup.
		 */
		public Perl5Substitution jsp;
		/**
		 * Applied like jsp to get the output path; when null, the caller computes the default
		 * output path instead.
		 */
		public Perl5Substitution output;
		/**
		 * When true, getJspFromPattern and getOutputFromPattern throw SkipObjectException before
		 * they look at jsp or output.
		 */
		public boolean skip;
		/**
		 * Loaded by name on each getOutputFromPattern call; the class needs a public no-argument
		 * constructor and a public filter(String) method that returns the rewritten output path.
		 */
		public String outputFilterClass;
		/**
		 * When true, createFileTransfer returns a NullFileTransfer for objects this map matched,
		 * so nothing is written for them.
		 */
		public boolean nullFileTransfer;
		public Map<String, String> params;

		/**
		 * Returns a new empty map when params is unset, so callers never get null; anything they
		 * put into that map is not kept.
		 */
		public Map<String, String> getParams() {
			if (params != null)
				return params;
			return new HashMap<String, String>();
		}
	};

	/**
	 * Base type for configured entries that are keyed by a repository object type name, which
	 * unfoldDerivedTypes uses as its map key.
	 */
	static class ObjectTypeName {
		String objectTypeName;
	}

	static class ContentFormat extends ObjectTypeName {
		public String formatName;
		public boolean isAlias;
	}

	/**
	 * Entry in derivedTypesMap. items stays null when the type lookup fails, and
	 * unfoldDerivedTypes then maps only the configured type itself.
	 */
	static class DerivedTypes {
		String name;
		ObjectType parentType;
		ObjectTypeItem[] items;

		public DerivedTypes(String name) {
			this.name = name;
		}
	};

	/**
	 * Looked up by methodeDwp and zone name in getPageZone; pageZones starts as an empty array, so
	 * the loops over it run even when no zones are configured.
	 */
	public static class AutomaticPage {
		public String metadataNode;
		public String metadataNodeValue;
		public String methodeDwp;
		public PageZone[] pageZones = new PageZone[0];
	};

	/**
	 * Used for the default pathPrefix, the queue task names such as "name[0]", the transform cache
	 * key and the hidden dest field in the admin forms.
	 */
	public String name = "";
	/**
	   prefijo de la ruta del destino.
	   Si no se especifica, se usa '/' + name.
	   Siempre empieza con '/' y se le quita la '/' final.
	**/
	public String pathPrefix;
	/**
	 * Set to name by checkValues when it is not configured.
	 */
	public String previewDestination;
	public String jspRoot;
	public String objectJspName;
	/**
	 * Replaced in checkValues by the extension of objectJspName, including the dot: "object.html"
	 * gives ".html"; it becomes the output extension for XML objects.
	 */
	public String objHtmlExt;
	public String defaultJspPageName;
	/**
	 * When true, createFileTransfer returns a ProxyFileTransfer that is later queued; when false,
	 * it transfers directly through FileTransferMethod.
	 */
	public boolean fileTransferAsync;
	/**
	 * These five fields and useTmpFile are moved by checkValues into a new head FtpParams, and the
	 * five are then set to null, so after checkValues only the chain carries them.
	 */
	public String fileTransferMethod;
	public String fileTransferRoot;
	public String fileTransferCmd;
	public String user;
	public String password;
	public boolean useTmpFile;
	public boolean zipFiles;
	public String targetUrlPrefix;
	public String hostUrl;
	/**
	 * An empty string is turned into null in checkValues.
	 */
	public String timeSuffix;
	public boolean omitMethodeRootFromPages;
	public boolean removePathPrefix;
	/**
	 * The two index engine patterns are also turned into null when empty, so the display code
	 * checks them only for null.
	 */
	public String indexEnginePostPattern;
	public String indexEnginePostPatternDelete;
	public int expirationDays;
	public int dateChangeDelay;
	public boolean ignoreDelete;
	public boolean metadataCompatibleMode;
	public String webTypesDbPath;
	public boolean ignoreErrors;
	public boolean pageBeforeObjects;
	public boolean jspProcessAll;

	/**
	 * Compiled lazily by getMetadataContextNodeXPath; it selects the node that filters are
	 * evaluated on, and getContextNode falls back to the document when this is unset or matches
	 * nothing.
	 */
	public String metadataContextNode;
	private org.jaxen.XPath metadataContextNodeXPath;
	/**
	 * matchPredicate returns false when this is null or empty.
	 */
	public String metadataPredicate;
	public String metadataWebPagesNodeSet;
	/**
	 * metadataPubStart and metadataPubEnd are compiled lazily into the two XPath fields below and
	 * read by matchStartEnd.
	 */
	public String metadataPubStart;
	public String metadataPubEnd;
	private org.jaxen.XPath metadataPubStartXPath;
	private org.jaxen.XPath metadataPubEndXPath;
	/**
	 * openCache starts the cache only when this is true, and isTransformCacheEnabled also requires
	 * it.
	 */
	public boolean useTransformCache;
	public int cacheMaxFiles;
	public long cacheMaxSize;
	public boolean useXslCache;
	/**
	 * null or "xt" (any case) selects the XT factory; "xalan" selects the default JAXP transformer
	 * factory; any other value is used as a TransformerFactory class name.
	 */
	public String xslProcessor;
	/**
	 * Comma-separated list that checkValues parses into pubChannels; an empty or unset value makes
	 * both ignoreAlternateContentItems and acceptMoreSpecificChannels true.
	 */
	public String channels;
	public PubChannel[] pubChannels;
	public boolean ignoreAlternateContentItems;
	/**
	 * Also set to true by checkValues when any channel entry has a "*" segment.
	 */
	public boolean acceptMoreSpecificChannels;
	public String pageAccessories;
	public boolean noWebPubUsageTicket;
	public ContentFormat[] contentFormats;
	public EndEmbargoAlert endEmbargoAlert;
	public boolean processDwpEmbargoLinks;
	public int maxDepth;

	/**
	 * One file transfer target in a singly linked chain through next, headed by
	 * Destination.ftpParams; queueFileTransfer gives each entry its own FtpTask. backupName names
	 * another entry in ftpBackupMap, and resolveFtpBackups turns these names into backupList.
	 */
	public static class FtpParams {
		Config config;
		public String name;
		public String backupName;
		public String fileTransferMethod;
		public String fileTransferRoot;
		public String fileTransferCmd;
		public String user;
		public String password;
		/**
		 * Failed attempts allowed per job before the worker moves on: with 5 the worker retries
		 * while currentTry++ < 5, so a job runs up to 6 times on one target.
		 */
		public int retryCount = 5;
		boolean useTmpFile = true;
		FtpParams next;
		List<FtpParams> backupList;

		FtpParams(Config config) {
			this.config = config;
		}

		FtpParams(FtpParams next, Config config) {
			this.next = next;
			this.config = config;
		}

		/**
		 * Builds params from an absolute URL: an ftp or ftppassive scheme becomes method
		 * "ftppassive" with scheme "ftp", and any user info is taken out of the authority. Any
		 * other scheme is kept as the method, and the root is kept unchanged.
		 */
		FtpParams(String fileTransferRoot, Config config) {
			this.config = config;
			URI u = new URI(fileTransferRoot);
			// The assignment inside the condition stores the scheme, so for non-ftp URLs
			// fileTransferMethod keeps that scheme.
			if ("ftp".equals(fileTransferMethod = u.getScheme()) || "ftppassive".equals(fileTransferMethod)) {
				fileTransferMethod = "ftppassive";
				u.setScheme("ftp");
				String auth = u.getAuthority();
				// With a limit of -1, split keeps empty fields. For "u:p@host" the authority
				// becomes "host", user "u" and password "p", both URL-decoded; with no ':' only
				// the user is set.
				String[] sa = auth.split("\\@", -1);
				if (sa.length > 1) {
					u.setAuthority(sa[1]);
					sa = sa[0].split("\\:", -1);
					user = URI.decodeURL(sa[0]);
					if (sa.length > 1) {
						password = URI.decodeURL(sa[1]);
					}
				}
				this.fileTransferRoot = u.toString();
			} else {
				this.fileTransferRoot = fileTransferRoot;
			}
		}

		/**
		 * Reverses the chain starting at this in place and attaches the given node after the old
		 * tail; returns the new head. With A→B→C, reverse(null) gives C→B→A.
		 */
		FtpParams reverse(FtpParams next) {
			FtpParams newnext = next;
			FtpParams p = this;
			FtpParams oldnext;
			do {
				oldnext = p.next;
				p.next = newnext;
				newnext = p;
			} while ((p = oldnext) != null);
			return newnext;
		}

		String resolveFileTransferUrl(String destinationPath) {
			if (fileTransferRoot != null) {
				if (destinationPath != null && destinationPath.length() > 0 && destinationPath.charAt(0) != '/'
						&& fileTransferRoot.charAt(fileTransferRoot.length() - 1) != '/') {
					return fileTransferRoot + '/' + destinationPath;
				} else {
					return fileTransferRoot + destinationPath;
				}
			} else {
				return destinationPath;
			}
		}
	};

	/**
	 * One queue of pending transfers for one FtpParams target. The task object is the monitor that
	 * guards both job lists and the worker field, and the worker waits on it; tasks are linked
	 * through next.
	 */
	static class FtpTask {
		/**
		 * The head job stays in this list while the worker runs it and is removed only afterwards,
		 * so showFtpQueues still lists it, flagged as in progress.
		 */
		LinkedList queuedFtpJobs = new LinkedList();
		/**
		 * Jobs that used up their retries on every configured target; they stay here until the
		 * admin requeue or remove methods move or clear them.
		 */
		LinkedList abortedFtpJobs = new LinkedList();
		AsyncFtpWorker asyncFtpWorker;
		FtpParams ftpParams;
		Destination destination;
		FtpTask next;
		int id;
		String name;
		/**
		 * When backups exist, this holds the backups in backupList order with the primary params
		 * last, and the index starts on the primary.
		 */
		private FtpParams[] ftpParamsArray;
		private int ftpParamsArrayIndex;

		/**
		 * Creating a task starts its worker thread at once, so every task that is built has a live
		 * thread.
		 */
		FtpTask(int id, FtpParams ftpParams, Destination dest, FtpTask next) {
			this.id = id;
			this.name = dest.name + '[' + id + ']';
			this.ftpParams = ftpParams;
			if (ftpParams.backupList != null) {
				// With backupList [B1, B2] the array is [B1, B2, P] and the index is 2;
				// selectNextFtpParams then goes to B1, B2 and back to P.
				this.ftpParamsArray = new FtpParams[ftpParams.backupList.size() + 1];
				ftpParams.backupList.toArray(ftpParamsArray);
				this.ftpParamsArray[this.ftpParamsArrayIndex = this.ftpParamsArray.length - 1] = ftpParams;
			}
			this.destination = dest;
			this.next = next;
			new Thread(asyncFtpWorker = new AsyncFtpWorker(this)).start();
		}

		/**
		 * The number of targets the worker may try for one job before aborting it: 1 without
		 * backups.
		 */
		public int getFtpParamsCount() {
			if (this.ftpParamsArray != null) {
				return this.ftpParamsArray.length;
			} else {
				return 1;
			}
		}

		/**
		 * Moves to the next target and stores it in ftpParams, which the worker reads on its next
		 * loop and passes to exec; without backups it returns the same params.
		 */
		public FtpParams selectNextFtpParams() {
			if (this.ftpParamsArray != null) {
				this.ftpParamsArrayIndex = (this.ftpParamsArrayIndex + 1) % this.ftpParamsArray.length;
				return this.ftpParams = this.ftpParamsArray[this.ftpParamsArrayIndex];
			} else {
				return this.ftpParams;
			}
		}

		FtpTask reverse(FtpTask next) {
			FtpTask newnext = next;
			FtpTask p = this;
			FtpTask oldnext;
			do {
				oldnext = p.next;
				p.next = newnext;
				newnext = p;
			} while ((p = oldnext) != null);
			return newnext;
		}

		/**
		 * notify wakes the worker if it is waiting on this task for an empty queue.
		 */
		void add(AsyncFtpJob job) {
			synchronized (this) {
				queuedFtpJobs.add(job);
				notify();
			}
		}

		/**
		 * The new worker starts at once. The old one leaves at its next check of restarted, either
		 * at the top of its loop, after its wait wakes or after its current attempt, without
		 * touching the queue.
		 */
		void reset() {
			synchronized (this) {
				if (asyncFtpWorker != null) {
					asyncFtpWorker.restarted = true;
				}
				notify();
				new Thread(asyncFtpWorker = new AsyncFtpWorker(this)).start();
			}
		}

		/**
		 * Clearing the worker field makes the worker return at its next check; jobs already queued
		 * stay in the lists.
		 */
		void stop() {
			synchronized (this) {
				asyncFtpWorker = null;
				notify();
			}
		}

		/**
		 * Matches tasks by fileTransferRoot string equality, starting at this task; ftroot must be
		 * non-null. queueFileTransfer uses it to reuse a task for a URL root it has seen before.
		 */
		public FtpTask find(String ftroot) {
			FtpTask t = this;
			do {
				if (t.ftpParams != null && ftroot.equals(t.ftpParams.fileTransferRoot)) {
					return t;
				}
			} while ((t = t.next) != null);
			return null;
		}

		/**
		 * Returns 0 for null; queueFileTransfer uses it to number new tasks.
		 */
		public static int countTasks(FtpTask t) {
			int n = 0;
			while (t != null) {
				n++;
				t = t.next;
			}
			return n;
		}
	}

	/**
	 * Thread body that runs the jobs of one FtpTask in order. It keeps one shared Ftp connection
	 * open while jobs keep coming, retries a failing job, fails over to backup targets, and aborts
	 * the job when every target has failed.
	 */
	public static class AsyncFtpWorker implements Runnable {
		Ftp ftp;
		boolean isFtp;
		boolean isFtpPassive;
		/**
		 * Set by FtpTask.reset. Once true, this worker ends at its next check and leaves its
		 * current job at the head of the queue for the new worker.
		 */
		boolean restarted = false;
		FtpTask ftpTask;

		AsyncFtpWorker(FtpTask ftpTask) {
			this.ftpTask = ftpTask;
		}

		@Override
		public void run() {
			if (log.isDebugEnabled()) {
				log.debug("AsyncFtpWorker - " + ftpTask.name + " start");
			}
			// currentTry counts failures of the head job on the current target, and
			// currentFtpParamsIndex counts targets tried for it; both go back to 0 after a success
			// or an abort.
			int currentTry = 0;
			int currentFtpParamsIndex = 0;
			AsyncFtpJob job;
			boolean ok;
			while (true) {
				// Read again on each pass because selectNextFtpParams may have switched to a
				// backup that uses a different method.
				if (this.isFtpPassive = FileTransferMethod.isFtpPassive(ftpTask.ftpParams.fileTransferMethod)) {
					this.isFtp = true;
				} else {
					this.isFtp = FileTransferMethod.isFtp(ftpTask.ftpParams.fileTransferMethod);
				}
				try {
					// A null worker field means stop() was called or a fatal error occurred; the
					// thread returns without touching the queue.
					if (ftpTask.asyncFtpWorker == null) {
						if (log.isDebugEnabled()) {
							log.debug("AsyncFtpWorker - " + ftpTask.name + " forced termination");
						}
						return;
					}
					// A restarted worker drops its own connection; the new worker opens its own
					// when it needs one.
					if (this.restarted) {
						if (this.ftp != null) {
							this.ftp.disconnect();
							this.ftp = null;
						}
						log.debug("AsyncFtpWorker - " + ftpTask.name + " terminated (restart)");
						return;
					}

					synchronized (ftpTask) {
						// An idle connection is closed before waiting, so no connection is held
						// open while the queue is empty.
						if (ftpTask.queuedFtpJobs.size() == 0) {
							if (this.ftp != null) {
								this.ftp.disconnect();
								this.ftp = null;
							}
							// Waits in a loop because the task is also notified by requeue,
							// remove, stop and reset calls, and the queue may still be empty when
							// the worker wakes.
							while (ftpTask.queuedFtpJobs.size() == 0 && ftpTask.asyncFtpWorker != null
									&& !this.restarted) {
								try {
									ftpTask.wait();
								} catch (Exception ex) {
									log.error("AsyncFtpWorker - " + ftpTask.name + " wait interrupted: " + ex.toString());
								}
							}
							// Goes back to the top of the loop, where the stop and restart checks
							// return.
							if (ftpTask.asyncFtpWorker == null || this.restarted)
								continue;
						}
						try {
							// getFirst reads the job but leaves it in the list; if that fails, the
							// worker sleeps 5 seconds and loops.
							job = (AsyncFtpJob) ftpTask.queuedFtpJobs.getFirst();
						} catch (Exception ex) {
							log.error("AsyncFtpWorker - " + ftpTask.name + " getFirst: " + ex.toString());
							Thread.sleep(5000);
							continue;
						}
						ok = false;
					}
					try {
						// A shared connection is opened only for ftp methods. isPath always holds
						// here, because the AsyncFtpJob constructor rejects other targets.
						if (this.isFtp && this.ftp == null && job.proxyFtp.isPath) {
							try {
								URL u = new URL(ftpTask.ftpParams.fileTransferRoot);
								if (log.isDebugEnabled()) {
									log.debug("AsyncFtpWorker - " + ftpTask.name + " opening a new connection");
								}
								this.ftp = new Ftp(u.getHost(), u.getPort(), this.isFtpPassive);
								this.ftp.login(ftpTask.ftpParams.user, ftpTask.ftpParams.password);
							} catch (Exception ex) {
								log.error("AsyncFtpWorker - " + ftpTask.name + " connection failed:" + ex.toString());
								Thread.sleep(1000);
								if (this.ftp != null) {
									this.ftp.disconnect();
									this.ftp = null;
								}
							}
						}
						// The job uses the open connection instead of making its own, so
						// consecutive jobs reuse one login.
						if (this.ftp != null) {
							job.shareFtp(this.ftp);
						}
						ok = job.exec(ftpTask.ftpParams);
					} catch (Exception ex) {
						log.error("AsyncFtpWorker - " + ftpTask.name + " exec: " + ex.toString());
					}
					// en caso de error se reintenta, luego se pasa al siguiente backup y al final se aborta
					synchronized (ftpTask) {
						// If a restart happened during exec, the job is not removed here; the new
						// worker finds it still at the head and runs it again.
						if (this.restarted) {
							continue;
						}
						// The job is removed and, on failure, put back at the head, so later jobs
						// never pass a failing one until it succeeds or is aborted.
						job = (AsyncFtpJob) ftpTask.queuedFtpJobs.removeFirst();
						if (ok) {
							currentFtpParamsIndex = 0;
							currentTry = 0;
						} else {
							if (currentTry++ < ftpTask.ftpParams.retryCount) {
								ftpTask.queuedFtpJobs.addFirst(job);
								log.error("AsyncFtpWorker retry");
							} else {
								// Failover with one backup: after 6 failures on the primary, the
								// index becomes 1 (less than 2), the backup is selected and the
								// job is retried; after 6 more failures, the index becomes 2 and
								// the job goes to the aborted list. The selected target is not
								// reset, so later jobs start on whichever target was last
								// selected.
								currentTry = 0;
								currentFtpParamsIndex++;
								if (currentFtpParamsIndex < ftpTask.getFtpParamsCount()) {
									ftpTask.selectNextFtpParams();
									ftpTask.queuedFtpJobs.addFirst(job);
									log.error("AsyncFtpWorker retry (next ft backup)");
								} else {
									currentFtpParamsIndex = 0;
									ftpTask.abortedFtpJobs.add(job);
									log.error("AsyncFtpWorker file aborted");
								}
							}
						}
					}
					// Any failure drops the connection, so the next attempt starts with a fresh
					// login.
					if (!ok && this.ftp != null) {
						this.ftp.disconnect();
						this.ftp = null;
					}
					if (!ok) {
						try {
							Thread
									.sleep(
											1000);
						} catch (Exception ex) {
						}
					}
				} catch (Exception ex) {
					// Unexpected exceptions in the loop are logged and followed by a 5-second
					// pause; the loop then continues with the same queue state.
					log.error("AsyncFtpWorker - " + ftpTask.name + ": " + ex);
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
				} catch (Throwable t) {
					// Errors that are not Exceptions clear the worker field, so the next pass
					// returns and this queue stops until resetAsync starts a new worker.
					log.fatal("AsyncFtpWorker - " + ftpTask.name + ": " + t.toString());
					log.fatal("AsyncFtpWorker terminating");
					ftpTask.asyncFtpWorker = null;
				}
			}
		}
	}

	/**
	 * One queued transfer of a ProxyFileTransfer to one task. The constructor calls acquire and
	 * exec calls release only after a success, so the proxy stays held while the job waits, is
	 * retried or sits in the aborted list.
	 */
	public class AsyncFtpJob {
		public boolean inProgress;
		public File proxyFile;
		public String targetPath;
		public boolean isUpdate;
		public boolean deleteObject;
		Ftp ftp;
		ProxyFileTransfer proxyFtp;

		/**
		 * Only path targets are accepted; queueFileTransfer turns URL targets into paths before it
		 * builds jobs, so this exception does not arise from that caller.
		 */
		public AsyncFtpJob(ProxyFileTransfer proxyFtp, FtpTask ftpTask) {
			this.proxyFtp = proxyFtp;
			this.proxyFile = proxyFtp.tmpFile;
			if (proxyFtp.isPath) {
				this.targetPath = proxyFtp.targetUrl;
				this.isUpdate = proxyFtp.isUpdate;
				this.deleteObject = proxyFtp.deleteObject;
				proxyFtp.acquire();
			} else {
				throw new RuntimeException("ProxyFileTransfer targetUrl not a path: " + proxyFtp.targetUrl);
			}
		}

		public void shareFtp(Ftp ftp) {
			if (proxyFtp.isPath) {
				this.ftp = ftp;
			}
		}

		/**
		 * The target URL is rebuilt from the params passed in, so the same job follows a failover
		 * to a backup root. Any failure in connect, open, write, setMetadata or close aborts the
		 * transfer and returns false.
		 */
		public boolean exec(Destination.FtpParams ftpParams) {
			long startMillis = System.currentTimeMillis();
			String targetUrl = ftpParams.resolveFileTransferUrl(this.targetPath);
			if (log.isDebugEnabled()) {
				log.debug(
						"async. file transfer start - bytes: " + (this.isUpdate ? Long.toString(proxyFile.length()) : "0")
								+ " for: " + targetUrl);
			}
			this.inProgress = true;
			// isUpdate selects writing the file; when isUpdate is false, deleteObject selects
			// removing the target.
			FileTransfer ft = FileTransferMethod.createFileTransfer(targetUrl, this.isUpdate, this.deleteObject,
					ftpParams);
			// If the created transfer is not an FtpFileTransfer, the cast fails and the job drops
			// the shared connection, leaving the transfer to connect on its own.
			if (ftp != null) {
				try {
					((FtpFileTransfer) ft).shareFtp(this.ftp);
				} catch (Exception ex) {
					this.ftp = null;
				}
			}
			boolean ok = true;
			try {
				if (!ft.connect())
					throw new Exception("async file tranfer: cannot connect for: " + targetUrl);
				if (!ft.open())
					throw new Exception("async file tranfer: cannot open for: " + targetUrl);
				// Content is streamed only for updates, in 64 KiB chunks; a delete job just opens
				// and closes the target.
				if (this.isUpdate) {
					InputStream is = null;
					try {
						is = new FileInputStream(proxyFile);
						byte[] buf = new byte[65536];
						int n;
						while ((n = is.read(buf, 0, buf.length)) != -1) {
							if (n > 0) {
								ft.write(buf, 0, n);
							}
						}
					} catch (Exception ex) {
						if (is != null) {
							is.close();
						}
						throw ex;
					}
					is.close();
				}
				// Metadata is set after the content and before close.
				if (proxyFtp.metadataBuf != null) {
					ft.setMetadata(proxyFtp.metadataBuf);
				}
				ft.close();
			} catch (Exception ex) {
				log.error(ex.toString());
				ft.abort();
				if (this.isUpdate)
					log.error("file transfer aborted for: " + targetUrl);
				else if (this.deleteObject)
					log.error("file not removed: " + targetUrl);
				ok = false;
			}
			// Disconnect runs on both success and failure; the shared Ftp connection itself is
			// closed by the worker, not here.
			ft.disconnect();
			// release is skipped on failure because the worker may put this job back and run it
			// again.
			if (ok) {
				proxyFtp.release();
			}
			this.inProgress = false;
			if (log.isDebugEnabled()) {
				long ct = System.currentTimeMillis();
				StringBuilder sb = new StringBuilder();
				sb.append("async. file transfer end, ms: ");
				sb.append(ct - startMillis);
				if (proxyFtp.pubc != null) {
					sb.append(", totms: ");
					sb.append(ct - proxyFtp.pubc.masterStartMillis);
					sb.append(", pubkey: ");
					sb.append(proxyFtp.pubc.pubkey);
				}
				sb.append(", url: ");
				sb.append(targetUrl);
				log.debug(sb.toString());

			}
			// Dropping the shared reference on failure matches the worker, which disconnects that
			// connection after any failed job.
			if (!ok) {
				this.ftp = null;
			}
			return ok;
		}
	}

	/**
	 * Starts empty, so getPageZone and the display loops work when no automatic pages are
	 * configured.
	 */
	AutomaticPage[] automaticPages = new AutomaticPage[0];
	/**
	 * Checked in array order, and the first matching entry wins in getPathMap.
	 */
	PathMap[] pathMaps;
	/**
	 * Maps each object type name, including derived types, to its ContentFormat; built once in
	 * getContentFormat, and marked volatile because that build uses double-checked locking.
	 */
	volatile Map typeToContentFormatMap;
	Map derivedTypesMap;
	/**
	 * Read only by resolveFtpBackups, which sets it to null afterwards.
	 */
	Map<String, FtpParams> ftpBackupMap;
	/**
	 * Looked up by name in getNamedFileTransfer.
	 */
	Map<String, FtpParams> ftpNameMap;
	public FtpParams ftpParams;
	/**
	 * Head of the task chain, built on the first queueFileTransfer call; volatile for that
	 * method's double-checked creation.
	 */
	volatile FtpTask ftpTask;
	/**
	 * Tasks created on demand for absolute URL targets, each with a distinct root and an id of 100
	 * or more, so their ids differ from the ids of the main chain.
	 */
	FtpTask explictFtpTask;
	Destination previewingDestination;
	/**
	 * Filled by a CacheInit thread after openCache and cleared by closeCache.
	 */
	Cache cache;
	XslProcessorFactory xslProcessorFactory;

	/**
	 * Both implementations return null from createXslProcessor when the stylesheet fails to load;
	 * reset prepares a processor that has already been handed out for another transform.
	 */
	public interface XslProcessorFactory {
		public XslProcessor createXslProcessor(String xslFileRealPath, long lastModified);

		public XslProcessor reset(XslProcessor xslProcessor) throws Exception;

		public void enableCache(boolean tv);
	}

	/**
	 * Caches one loaded XT processor per stylesheet path and hands out clones of it, so each
	 * caller gets its own processor with its own parser and handlers.
	 */
	public static class XslProcessorFactoryXt implements XslProcessorFactory {

		private HashMap map = new HashMap();
		private Destination dest;
		private boolean cacheEnabled;
		private SAXParserFactory saxParserFactory;

		XslProcessorFactoryXt(Destination dest, boolean cacheEnabled) {
			this.dest = dest;
			this.cacheEnabled = cacheEnabled;
		}

		static class Entry {
			XSLProcessorImpl xslProcessor;
			long lastModified;

			Entry(XSLProcessorImpl xslProcessor, long lastModified) {
				this.xslProcessor = xslProcessor;
				this.lastModified = lastModified;
			}
		}

		@Override
		public void enableCache(boolean tv) {
			this.cacheEnabled = tv;
		}

		@Override
		public XslProcessor createXslProcessor(String xslFileRealPath, long lastModified) {
			synchronized (this) {
				// The parser factory is created once, inside the factory's lock; it turns off
				// loading of external DTDs, and a parser that rejects that feature only causes a
				// log line.
				if (saxParserFactory == null) {
					saxParserFactory = SAXParserFactory.newInstance();
					try {
						saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					} catch (Exception ex) {
						log.error("setFeature: ", ex);
					}
				}
				try {
					SAXParser saxParser = saxParserFactory.newSAXParser();
					Entry e;
					// A cache hit needs the same lastModified as when the entry was stored, so an
					// edited stylesheet misses the cache and its entry is replaced.
					if (cacheEnabled && (e = (Entry) map.get(xslFileRealPath)) != null && e.lastModified == lastModified) {
						XSLProcessorImpl xslProcessor = (XSLProcessorImpl) e.xslProcessor.clone();
						XslProcessorXt p = new XslProcessorXt(xslProcessor);
						xslProcessor.setParser(saxParser.getParser());
						xslProcessor.setEntityResolver(dest);
						xslProcessor.setErrorHandler(dest);
						if (log.isDebugEnabled()) {
							log.debug("cloned xt xsl processor for \"" + xslFileRealPath + "\"");
						}
						return p;
					} else {
						XSLProcessorImpl xslProcessor = new XSLProcessorImpl();
						xslProcessor.setParser(saxParser.getParser());
						xslProcessor.setEntityResolver(dest);
						xslProcessor.setErrorHandler(dest);
						xslProcessor.loadStylesheet(new org.xml.sax.InputSource(new File(xslFileRealPath).toURI().toString()));
						if (cacheEnabled) {
							// The map stores a clone, not the processor being returned, so later
							// clones come from a copy that no caller is using.
							map.put(xslFileRealPath, new Entry((XSLProcessorImpl) xslProcessor.clone(), lastModified));
						}
						XslProcessorXt p = new XslProcessorXt(xslProcessor);
						if (log.isDebugEnabled()) {
							log.debug("new xt xsl processor for \"" + xslFileRealPath + "\"");
						}
						return p;
					}
				} catch (Exception e) {
					log.error("xsl file \"" + xslFileRealPath + "\" load: " + e);
				}
				// Reached only after a load error, which the catch logs; callers must handle a
				// null processor.
				return null;
			}
		}

		@Override
		public XslProcessor reset(XslProcessor xslProcessor) throws Exception {
			// XT processors need no per-use preparation here, so the processor is returned as is.
			return xslProcessor;
		}
	}

	/**
	 * Caches compiled Templates per stylesheet path; each processor gets a new TransformerHandler
	 * from the shared Templates.
	 */
	private static class XslProcessorFactoryXalan implements XslProcessorFactory {

		/**
		 * Static, so the factory class name is logged once per class loader, across all
		 * destinations.
		 */
		private static boolean LOGGED_FACTORY;
		private HashMap map = new HashMap();
		private SAXTransformerFactory factory;
		private Destination dest;
		private boolean cacheEnabled;

		XslProcessorFactoryXalan(Destination dest, boolean cacheEnabled, String transformerFactoryName) {
			this.dest = dest;
			this.cacheEnabled = cacheEnabled;
			// With a class name, newInstance(name, null) loads the factory with the thread's
			// context class loader.
			if (transformerFactoryName == null || transformerFactoryName.equals("xalan")) {
				this.factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			} else {
				this.factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance(transformerFactoryName, null);
			}
			if (!LOGGED_FACTORY) {
				log.debug("TransformerFactory class: " + this.factory.getClass().getCanonicalName());
				LOGGED_FACTORY = true;
			}
		}

		static class Entry {
			Templates templates;
			long lastModified;

			Entry(Templates templates, long lastModified) {
				this.templates = templates;
				this.lastModified = lastModified;
			}
		}

		@Override
		public void enableCache(boolean tv) {
			this.cacheEnabled = tv;
		}

		@Override
		public XslProcessor createXslProcessor(String xslFileRealPath, long lastModified) {
			synchronized (this) {
				try {
					Entry e;
					// A cache hit passes a null reader, so XslProcessorXalan creates its own
					// parser.
					if (cacheEnabled && (e = (Entry) map.get(xslFileRealPath)) != null && e.lastModified == lastModified) {
						XslProcessorXalan p = new XslProcessorXalan(factory.newTransformerHandler(e.templates),
								e.templates, null, dest);
						if (log.isDebugEnabled()) {
							log.debug("reused xslt templates for \"" + xslFileRealPath + "\"");
						}
						return p;
					} else {
						// On a miss, the stylesheet is parsed with the Xerces SAX parser into a
						// TemplatesHandler, and the same reader is then handed to the processor
						// for transforms.
						TemplatesHandler templatesHandler = factory.newTemplatesHandler();
						XMLReader r = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
						r.setContentHandler(templatesHandler);
						r.setEntityResolver(dest);
						r.setErrorHandler(dest);
						r.parse(new File(xslFileRealPath).toURI().toString());
						Templates templates = templatesHandler.getTemplates();
						if (cacheEnabled) {
							map.put(xslFileRealPath, new Entry(templates, lastModified));
						}
						XslProcessorXalan p = new XslProcessorXalan(factory.newTransformerHandler(templates), templates, r,
								dest);
						if (log.isDebugEnabled()) {
							log.debug("new xslt templates for \"" + xslFileRealPath + "\"");
						}
						return p;
					}
				} catch (Exception e) {
					log.error("xsl file \"" + xslFileRealPath + "\" load: ", e);
				}
				return null;
			}
		}

		@Override
		public XslProcessor reset(XslProcessor xslProcessor) throws Exception {
			// Gives the processor a new handler from its own Templates, created inside the
			// factory's lock.
			XslProcessorXalan xp = (XslProcessorXalan) xslProcessor;
			synchronized (this) {
				xp.reset(factory.newTransformerHandler(xp.templates));
			}
			return xslProcessor;
		}
	}

	/**
	 * Fills map with each configured entry under its own type name and under each of its derived
	 * type names. If another entry already holds a derived name, it is replaced only when this
	 * entry's type is_a the held entry's type. Example: entries A and B, with B derived from A and
	 * both listing C: A first gives C→A, then B is_a A gives C→B; with B first, A is_a B fails and
	 * C keeps B.
	 */
	void unfoldDerivedTypes(Object[] array, Map map, EomDb db)
			throws PermissionDenied, ObjectNotFound, RepositoryError {
		if (array != null) {
			ObjectTypeAdmin ota = db.getObjectTypeAdmin();
			for (int j = 0; j < array.length; j++) {
				ObjectTypeName current = (ObjectTypeName) array[j];
				DerivedTypes dt = getDerivedTypes(current.objectTypeName, ota);
				// The configured type itself is always stored, replacing any entry that an
				// earlier, more general type put there as a derived type.
				map.put(current.objectTypeName, current);
				if (dt.items != null) {
					for (int k = 0; k < dt.items.length; k++) {
						// object_type_info.name is the derived type's name, and it is the key that
						// getContentFormat looks up.
						ObjectTypeName mapped = (ObjectTypeName) map.get(dt.items[k].object_type_info.name);
						if (mapped == null) {
							map.put(dt.items[k].object_type_info.name, current);
						} else {
							try {
								if (dt.parentType.is_a(mapped.objectTypeName)) {
									map.put(dt.items[k].object_type_info.name, current);
								}
							} catch (Exception ex) {
								log.error("checking: " + dt.name + " is_a " + mapped.objectTypeName + " : " + ex);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Memoizes successful lookups in derivedTypesMap. A failed lookup returns an entry with null
	 * items that is not stored, so the next call tries again.
	 */
	DerivedTypes getDerivedTypes(String name, ObjectTypeAdmin ota) {
		DerivedTypes dt;
		if ((dt = (DerivedTypes) derivedTypesMap.get(name)) != null) {
			return dt;
		}
		dt = new DerivedTypes(name);
		try {
			dt.parentType = ota.get_object_type(name);
			dt.items = dt.parentType.list_derived_types(false, "");
			derivedTypesMap.put(name, dt);
		} catch (TypeNotFound ex) {
			log.error("object type not found: " + name);
		} catch (Exception ex) {
			log.error("object type: " + name, ex);
		}
		return dt;
	}

	/**
	 * When set, getContentFormat always returns null and webPub builds its WebPubImpl from this
	 * config.
	 */
	com.evmefen.wa.webpub.Config webPubCopyConfig = null;
	WebPubImpl webPubImpl = null;

	/**
	 * volatile because getPageAccessories checks it outside the lock before loading.
	 */
	protected volatile PageAccessoriesImpl pgacc;

	Config config;

	/**
	 * For every public, non-static, non-final field declared by the runtime class, assigns the
	 * value of Config's public field of the same name. Missing or mismatched fields are skipped,
	 * keeping the initializers here. Assignment copies references, so the display methods can
	 * compare fields to config with != and treat the same reference as not overridden.
	 */
	public Destination(Config config) {
		this.config = config;
		Class configClass = config.getClass();
		Field[] fields = this.getClass().getDeclaredFields();
		for (int j = 0; j < fields.length; j++) {
			int m;
			// Fields inherited from a superclass are not in getDeclaredFields, so they are never
			// copied.
			if (!Modifier.isStatic(m = fields[j].getModifiers()) && !Modifier.isFinal(m) && Modifier.isPublic(m)) {
				try {
					Field f = fields[j];
					Field cf = configClass.getField(f.getName());
					f.set(this, cf.get(config));
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * Normalizes the copied fields. objectJspName, targetUrlPrefix and hostUrl must be non-null,
	 * since they are dereferenced without a check.
	 */
	public void checkValues() {
		// name "news" with no prefix gives "/news"; a configured "news/" also gives "/news".
		if (pathPrefix == null) {
			pathPrefix = '/' + name;
		} else if (!pathPrefix.startsWith("/")) {
			pathPrefix = '/' + pathPrefix;
		}
		if (pathPrefix.endsWith("/")) {
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
		}
		if (previewDestination == null) {
			previewDestination = name;
		}
		int pos;
		// "object.jsp" gives ".jsp"; a name without a dot leaves objHtmlExt as copied.
		if ((pos = objectJspName.lastIndexOf('.')) >= 0) {
			objHtmlExt = objectJspName.substring(pos);
		}
		// The trailing '/' is removed so getObjectDestinationUrl can join a path with at most one
		// separator.
		if (targetUrlPrefix.endsWith("/")) {
			targetUrlPrefix = targetUrlPrefix.substring(0, targetUrlPrefix.length() - 1);
		}
		if (hostUrl.endsWith("/")) {
			hostUrl = hostUrl.substring(0, hostUrl.length() - 1);
		}
		if (timeSuffix != null && timeSuffix.length() == 0) {
			timeSuffix = null;
		}
		if (indexEnginePostPattern != null && indexEnginePostPattern.length() == 0) {
			indexEnginePostPattern = null;
		}
		if (indexEnginePostPatternDelete != null && indexEnginePostPatternDelete.length() == 0) {
			indexEnginePostPatternDelete = null;
		}
		// Reverses whatever chain was copied in, in place, so its first entry becomes its last.
		if (ftpParams != null) {
			ftpParams = ftpParams.reverse(null);
		}
		// The flat transfer fields become a new head placed in front of the reversed chain, so
		// that target gets task id 0.
		if (fileTransferMethod != null) {
			ftpParams = new FtpParams(ftpParams, config);
			ftpParams.fileTransferMethod = fileTransferMethod;
			ftpParams.fileTransferRoot = fileTransferRoot;
			ftpParams.fileTransferCmd = fileTransferCmd;
			ftpParams.user = user;
			ftpParams.password = password;
			ftpParams.useTmpFile = useTmpFile;
			fileTransferMethod = null;
			fileTransferRoot = null;
			fileTransferCmd = null;
			user = null;
			password = null;
		}
		// Runs after the chain is complete, so every entry, including the new head, gets its
		// backupList.
		resolveFtpBackups();
		if (channels != null && channels.length() > 0) {
			String[] sa = channels.split("\\s*,\\s*");
			List<PubChannel> l = new ArrayList<PubChannel>();
			for (int i = 0; i < sa.length; i++) {
				String s = sa[i];
				// Entries starting with '!' and empty entries are skipped; if all are skipped,
				// pubChannels becomes an empty array rather than null.
				if (s.length() > 0 && s.charAt(0) != '!') {
					StringTokenizer stok = new StringTokenizer(s, "/#", true);
					if (stok.hasMoreTokens()) {
						String prod = stok.nextToken();
						String ed = null;
						String z = null;
						while (stok.hasMoreTokens()) {
							String sep = stok.nextToken();
							if (stok.hasMoreTokens()) {
								String tok = stok.nextToken();
								if (tok.equals("*")) {
									this.acceptMoreSpecificChannels = true;
									continue;
								}
								if (sep.equals("/") && tok.length() > 0) {
									ed = tok;
									continue;
								}
								if (sep.equals("#") && tok.length() > 0) {
									z = tok;
									continue;
								}
								continue;
							}
						}
						l.add(new PubChannel(prod, ed, z));
					}
				}
			}
			l.toArray(pubChannels = new PubChannel[l.size()]);
		} else {
			// With no channel list, both flags become true regardless of the copied values.
			this.ignoreAlternateContentItems = this.acceptMoreSpecificChannels = true;
		}
	}

	/**
	 * For each chain entry, follows backupName links through ftpBackupMap into backupList. The
	 * walk stops at an unknown name or at a name already seen, the entry's own name included.
	 * Example: a→b, b→c, c→a gives [B, C] and then stops.
	 */
	private void resolveFtpBackups() {
		if (this.ftpBackupMap != null && this.ftpParams != null) {
			FtpParams p = this.ftpParams;
			do {
				Set<String> nset = new HashSet<String>();
				if (p.name != null) {
					nset.add(p.name);
				}
				FtpParams c = p;
				FtpParams pb;
				// nset.add returns false for a repeated name, which stops backup cycles.
				while (c.backupName != null && nset.add(c.backupName)) {
					if ((pb = this.ftpBackupMap.get(c.backupName)) != null) {
						if (p.backupList == null) {
							p.backupList = new ArrayList<FtpParams>();
						}
						p.backupList.add(pb);
					} else {
						break;
					}
					c = pb;
				}
			} while ((p = p.next) != null);

		}
		// Cleared even when no chain or map existed, so this can only have an effect once per map.
		this.ftpBackupMap = null;
	}

	/**
	 * Starts a new line indented by count spaces, for logValues.
	 */
	void put(StringBuffer sb, int count, String s) {
		sb.append('\n');
		for (int j = 0; j < count; j++) {
			sb.append(' ');
		}
		sb.append(s);
	}

	/**
	 * Builds the debug dump only when debug logging is on. Like showAsHtml and showAsXml, it shows
	 * most fields only when they differ from config; passwords are replaced by the same number of
	 * '*'.
	 */
	public void logValues(Config config) {
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Configuration for destination: " + name);
			int indent = 2;
			put(sb, indent, "name: " + name);
			put(sb, indent, "pathPrefix: " + pathPrefix);
			if (previewDestination != null && previewDestination.length() > 0) {
				put(sb, indent, "previewDestination: " + previewDestination);
			}
			// Compares references: an unchanged copy from the constructor is the same object and
			// is omitted, while an equal string from another source is still printed.
			if (this.jspRoot != config.jspRoot) {
				put(sb, indent, "jspRoot: " + this.jspRoot);
			}
			if (this.objectJspName != config.objectJspName) {
				put(sb, indent, "objectJspName: " + this.objectJspName);
			}
			if (this.objHtmlExt != config.objHtmlExt) {
				put(sb, indent, "objHtmlExt: " + this.objHtmlExt);
			}
			if (this.defaultJspPageName != config.defaultJspPageName) {
				put(sb, indent, "defaultJspPageName: " + this.defaultJspPageName);
			}
			if (this.targetUrlPrefix != config.targetUrlPrefix) {
				put(sb, indent, "targetUrlPrefix: " + this.targetUrlPrefix);
			}
			if (this.hostUrl != config.hostUrl) {
				put(sb, indent, "hostUrl: " + this.hostUrl);
			}
			if (this.removePathPrefix != config.removePathPrefix) {
				put(sb, indent, "removePathPrefix: " + this.removePathPrefix);
			}
			if (this.indexEnginePostPattern != null) {
				put(sb, indent, "indexEnginePostPattern: " + this.indexEnginePostPattern);
			}
			if (this.indexEnginePostPatternDelete != null) {
				put(sb, indent, "indexEnginePostPatternDelete: " + this.indexEnginePostPatternDelete);
			}
			if (this.expirationDays != config.expirationDays) {
				put(sb, indent, "expirationDays: " + this.expirationDays);
			}
			if (this.dateChangeDelay != config.dateChangeDelay) {
				put(sb, indent, "dateChangeDelay: " + this.dateChangeDelay);
			}
			if (this.ignoreDelete != config.ignoreDelete) {
				put(sb, indent, "ignoreDelete: " + this.ignoreDelete);
			}
			if (this.pageBeforeObjects != config.pageBeforeObjects) {
				put(sb, indent, "pageBeforeObjects: " + this.pageBeforeObjects);
			}
			if (this.metadataCompatibleMode != config.metadataCompatibleMode) {
				put(sb, indent, "metadataCompatibleMode: " + this.metadataCompatibleMode);
			}
			if (this.jspProcessAll != config.jspProcessAll) {
				put(sb, indent, "jspProcessAll: " + this.jspProcessAll);
			}
			if (this.metadataContextNode != config.metadataContextNode) {
				put(sb, indent, "metadataContextNode: " + this.metadataContextNode);
			}
			if (this.metadataPredicate != config.metadataPredicate) {
				put(sb, indent, "metadataPredicate: " + this.metadataPredicate);
			}
			if (this.metadataPubStart != config.metadataPubStart) {
				put(sb, indent, "metadataPubStart: " + this.metadataPubStart);
			}
			if (this.metadataPubEnd != config.metadataPubEnd) {
				put(sb, indent, "metadataPubEnd: " + this.metadataPubEnd);
			}
			if (this.metadataWebPagesNodeSet != config.metadataWebPagesNodeSet) {
				put(sb, indent, "metadataWebPagesNodeSet: " + this.metadataWebPagesNodeSet);
			}
			if (this.fileTransferAsync != config.fileTransferAsync) {
				put(sb, indent, "fileTransferAsync: " + this.fileTransferAsync);
			}
			FtpParams p = ftpParams;
			while (p != null) {
				put(sb, indent, "fileTransfer: ");
				if (p.fileTransferMethod != null) {
					put(sb, indent + 2, "fileTransferMethod: " + p.fileTransferMethod);
				}
				if (p.fileTransferRoot != null) {
					put(sb, indent + 2, "fileTransferRoot: " + p.fileTransferRoot);
				}
				if (p.user != null) {
					put(sb, indent + 2, "user: " + p.user);
				}
				if (p.password != null) {
					char[] pass = new char[p.password.length()];
					Arrays.fill(pass, '*');
					put(sb, indent + 2, "password: " + new String(pass));
				}
				if (p.fileTransferCmd != null) {
					put(sb, indent + 2, "fileTransferCmd: " + p.fileTransferCmd);
				}
				if (!p.useTmpFile) {
					put(sb, indent + 2, "useTmpFile: " + p.useTmpFile);
				}
				p = p.next;
			}
			if (pathMaps != null) {
				for (int j = 0; j < pathMaps.length; j++) {
					put(sb, indent, "pathMap:");
					// indent grows by 2 for each nesting level and shrinks on the way out, so it
					// returns to 2 after each path map.
					indent += 2;
					PathMap m = pathMaps[j];
					if (m.metadataFilter != null) {
						put(sb, indent, "metadataFilter: " + m.metadataFilter);
					}
					if (m.input != null) {
						put(sb, indent, "input: " + m.input.getPattern());
					}
					if (m.jsp != null) {
						put(sb, indent, "jsp: " + m.jsp.toString());
					}
					if (m.output != null) {
						put(sb, indent, "output: " + m.output.toString());
					}
					if (m.outputFilterClass != null) {
						put(sb, indent, "outputFilterClass: " + m.outputFilterClass);
					}
					if (m.skip) {
						put(sb, indent, "skip: true");
					}
					if (m.nullFileTransfer) {
						put(sb, indent, "nullFileTransfer: true");
					}
					indent -= 2;
				}
			}
			if (automaticPages != null) {
				for (int j = 0; j < automaticPages.length; j++) {
					put(sb, indent, "automaticPage: ");
					indent += 2;
					if (automaticPages[j].metadataNode != null) {
						put(sb, indent, "metadataNode: " + automaticPages[j].metadataNode);
					}
					if (automaticPages[j].metadataNodeValue != null) {
						put(sb, indent, "metadataNodeValue: " + automaticPages[j].metadataNodeValue);
					}
					if (automaticPages[j].methodeDwp != null) {
						put(sb, indent, "methodeDwp: " + automaticPages[j].methodeDwp);
					}
					if (automaticPages[j].pageZones != null) {
						for (int k = 0; k < automaticPages[j].pageZones.length; k++) {
							PageZone pz = automaticPages[j].pageZones[k];
							put(sb, indent, "zone:");
							indent += 2;
							if (pz.name != null) {
								put(sb, indent, "name: " + pz.name);
							}
							if (pz.metadataPageZonePredicate != null) {
								put(sb, indent, "metadataPageZonePredicate: " + pz.metadataPageZonePredicate);
							}
							if (pz.maxObjects > 0) {
								put(sb, indent, "maxObjects: " + pz.maxObjects);
							}
							if (pz.sortKeys != null) {
								for (int l = 0; l < pz.sortKeys.length; l++) {
									put(sb, indent, "sortKey:");
									indent += 2;
									SortKey sk = pz.sortKeys[l];
									if (sk.metadataNode != null) {
										put(sb, indent, "metadataNode: " + sk.metadataNode);
									}
									if (!sk.typeIsString()) {
										put(sb, indent, "type: " + sk.getTypeString());
									}
									if (!sk.ascending) {
										put(sb, indent, "descending: " + !sk.ascending);
									}
									indent -= 2;
								}
							}
							indent -= 2;
						}
					}
					indent -= 2;
				}
			}
			log.debug(sb.toString());
		}
	}

	/**
	 * Writes the same settings as logValues as nested HTML tables. Values are inserted as they
	 * are, without escaping.
	 */
	public void showAsHtml(PrintWriter w, Config config) {

		w.println("<table cellpadding=3 frame=box>");
		w.println("<tr><td colspan=2 bgcolor='#f0f0f0'><center><strong>Destination: " + name
				+ "</strong><center></td></tr>");
		w.println("<tr><td><b>name:</b></td><td>" + name + "</td></tr>");
		w.println("<tr><td><b>pathPrefix:</b></td><td>" + pathPrefix + "</td></tr>");
		if (previewDestination != null && previewDestination.length() > 0) {
			w.println("<tr><td><b>previewDestination:</b></td><td>" + previewDestination + "</td></tr>");
		}
		if (this.jspRoot != config.jspRoot) {
			w.println("<tr><td><b>jspRoot:</b></td><td>" + this.jspRoot + "</td></tr>");
		}
		if (this.objectJspName != config.objectJspName) {
			w.println("<tr><td><b>objectJspName:</b></td><td>" + this.objectJspName + "</td></tr>");
		}
		if (this.objHtmlExt != config.objHtmlExt) {
			w.println("<tr><td><b>objHtmlExt:</b></td><td>" + this.objHtmlExt + "</td></tr>");
		}
		if (this.defaultJspPageName != config.defaultJspPageName) {
			w.println("<tr><td><b>defaultJspPageName:</b></td><td>" + this.defaultJspPageName + "</td></tr>");
		}
		if (this.targetUrlPrefix != config.targetUrlPrefix) {
			w.println("<tr><td><b>targetUrlPrefix:</b></td><td>" + this.targetUrlPrefix + "</td></tr>");
		}
		if (this.hostUrl != config.hostUrl) {
			w.println("<tr><td><b>hostUrl:</b></td><td>" + this.hostUrl + "</td></tr>");
		}
		if (this.removePathPrefix != config.removePathPrefix) {
			w.println("<tr><td><b>removePathPrefix:</b></td><td>" + this.removePathPrefix + "</td></tr>");
		}
		if (this.indexEnginePostPattern != null) {
			w.println("<tr><td><b>indexEnginePostPattern:</b></td><td>" + this.indexEnginePostPattern + "</td></tr>");
		}
		if (this.indexEnginePostPatternDelete != null) {
			w.println("<tr><td><b>indexEnginePostPatternDelete:</b></td><td>" + this.indexEnginePostPatternDelete
					+ "</td></tr>");
		}
		if (this.expirationDays != config.expirationDays) {
			w.println("<tr><td><b>expirationDays:</b></td><td>" + this.expirationDays + "</td></tr>");
		}
		if (this.dateChangeDelay != config.dateChangeDelay) {
			w.println("<tr><td><b>dateChangeDelay:</b></td><td>" + this.dateChangeDelay + "</td></tr>");
		}
		if (this.ignoreDelete != config.ignoreDelete) {
			w.println("<tr><td><b>ignoreDelete:</b></td><td>" + this.ignoreDelete + "</td></tr>");
		}
		if (this.pageBeforeObjects != config.pageBeforeObjects) {
			w.println("<tr><td><b>pageBeforeObjects:</b></td><td>" + this.pageBeforeObjects + "</td></tr>");
		}
		if (this.metadataCompatibleMode != config.metadataCompatibleMode) {
			w.println(
					"<tr><td><b>metadataCompatibleMode:</b></td><td>" + this.metadataCompatibleMode + "</td></tr>");
		}
		if (this.jspProcessAll != config.jspProcessAll) {
			w.println("<tr><td><b>jspProcessAll:</b></td><td>" + this.jspProcessAll + "</td></tr>");
		}
		if (this.metadataContextNode != config.metadataContextNode) {
			w.println("<tr><td><b>metadataContextNode:</b></td><td>" + this.metadataContextNode + "</td></tr>");
		}
		if (this.metadataPredicate != config.metadataPredicate) {
			w.println("<tr><td><b>metadataPredicate:</b></td><td>" + this.metadataPredicate + "</td></tr>");
		}
		if (this.metadataPubStart != config.metadataPubStart) {
			w.println("<tr><td><b>metadataPubStart:</b></td><td>" + this.metadataPubStart + "</td></tr>");
		}
		if (this.metadataPubEnd != config.metadataPubEnd) {
			w.println("<tr><td><b>metadataPubEnd:</b></td><td>" + this.metadataPubEnd + "</td></tr>");
		}
		if (this.metadataWebPagesNodeSet != config.metadataWebPagesNodeSet) {
			w.println(
					"<tr><td><b>metadataWebPagesNodeSet:</b></td><td>" + this.metadataWebPagesNodeSet + "</td></tr>");
		}
		if (this.fileTransferAsync != config.fileTransferAsync) {
			w.println("<tr><td><b>fileTransferAsync:</b></td><td>" + this.fileTransferAsync + "</td></tr>");
		}
		FtpParams p = ftpParams;
		while (p != null) {
			w.println("<tr bgcolor=#f0ffff><td colspan=2>");
			w.println("<table cellpadding=3 width=100% frame=box>");
			w.println("<tr><td colspan=2><center><strong>fileTransfer:</strong></center></td></tr>");
			if (p.fileTransferMethod != null) {
				w.println("<tr><td><b>fileTransferMethod:</b></td><td>" + p.fileTransferMethod + "</td></tr>");
			}
			if (p.fileTransferRoot != null) {
				w.println("<tr><td><b>fileTransferRoot:</b></td><td>" + p.fileTransferRoot + "</td></tr>");
			}
			if (p.user != null) {
				w.println("<tr><td><b>user:</b></td><td>" + p.user + "</td></tr>");
			}
			if (p.password != null) {
				char[] pass = new char[p.password.length()];
				Arrays.fill(pass, '*');
				w.println("<tr><td><b>password:</b></td><td>" + new String(pass) + "</td></tr>");
			}
			if (p.fileTransferCmd != null) {
				w.println("<tr><td><b>fileTransferCmd:</b></td><td>" + p.fileTransferCmd + "</td></tr>");
			}
			if (!p.useTmpFile) {
				w.println("<tr><td><b>useTmpFile:</b></td><td>" + p.useTmpFile + "</td></tr>");
			}
			w.println("</table></tr>");
			p = p.next;
		}
		if (pathMaps != null) {
			for (int j = 0; j < pathMaps.length; j++) {
				w.println("<tr bgcolor=#f0f0ff><td colspan=2>");
				w.println("<table cellpadding=3 width=100% frame=box>");
				w.println("<tr><td colspan=2><center><strong>Path map:</strong></center></td></tr>");
				PathMap m = pathMaps[j];
				// Here the input pattern comes before metadataFilter, the reverse of the order in
				// the other two renderings.
				if (m.input != null) {
					w.println("<tr><td><b>input:</b></td><td>" + m.input.getPattern() + "</td></tr>");
				}
				if (m.metadataFilter != null) {
					w.println("<tr><td><b>metadataFilter:</b></td><td>" + m.metadataFilter + "</td></tr>");
				}
				if (m.jsp != null) {
					w.println("<tr><td><b>jsp:</b></td><td>" + m.jsp.toString() + "</td></tr>");
				}
				if (m.output != null) {
					w.println("<tr><td><b>output:</b></td><td>" + m.output.toString() + "</td></tr>");
				}
				if (m.outputFilterClass != null) {
					w.println("<tr><td><b>outputFilterClass:</b></td><td>" + m.outputFilterClass + "</td></tr>");
				}
				if (m.skip) {
					w.println("<tr><td><b>skip:</b></td><td>true</td></tr>");
				}
				if (m.nullFileTransfer) {
					w.println("<tr><td><b>nullFileTransfer:</b></td><td>true</td></tr>");
				}
				w.println("</table></td></tr>");
			}
		}
		if (automaticPages != null) {
			for (int j = 0; j < automaticPages.length; j++) {
				w.println("<tr bgcolor=#fff0f0><td colspan=2>");
				w.println("<table cellpadding=3 width=100% frame=box>");
				w.println("<tr><td colspan=2><center><strong>Automatic page:</strong></center></td></tr>");
				if (automaticPages[j].metadataNode != null) {
					w.println("<tr><td><b>metadataNode:</b></td><td>" + automaticPages[j].metadataNode + "</td></tr>");
				}
				if (automaticPages[j].metadataNodeValue != null) {
					w.println("<tr><td><b>metadataNodeValue:</b></td><td>" + automaticPages[j].metadataNodeValue
							+ "</td></tr>");
				}
				if (automaticPages[j].methodeDwp != null) {
					w.println("<tr><td><b>methodeDwp:</b></td><td>" + automaticPages[j].methodeDwp + "</td></tr>");
				}
				if (automaticPages[j].pageZones != null) {
					for (int k = 0; k < automaticPages[j].pageZones.length; k++) {
						PageZone pz = automaticPages[j].pageZones[k];
						w.println("<tr bgcolor=#fffff0><td colspan=2>");
						w.println("<table cellpadding=3 width=100% frame=box>");
						w.println(
								"<tr><td colspan=2><center><strong>Zone: " + pz.name + "</strong></center></td></tr>");
						if (pz.name != null) {
							w.println("<tr><td><b>name:</b></td><td>" + pz.name + "</td></tr>");
						}
						if (pz.metadataPageZonePredicate != null) {
							w.println("<tr><td><b>metadataPageZonePredicate:</b></td><td>"
									+ pz.metadataPageZonePredicate + "</td></tr>");
						}
						if (pz.maxObjects > 0) {
							w.println("<tr><td><b>maxObjects:</b></td><td>" + pz.maxObjects + "</td></tr>");
						}
						if (pz.sortKeys != null) {
							for (int l = 0; l < pz.sortKeys.length; l++) {
								w.println("<tr bgcolor=#f0fff0><td colspan=2>");
								w.println("<table cellpadding=3 width=100% frame=box>");
								w.println(
										"<tr><td colspan=2><strong><center>Sort key:</center></strong></td></tr>");
								SortKey sk = pz.sortKeys[l];
								if (sk.metadataNode != null) {
									w.println("<tr><td><b>metadataNode:</b></td><td>" + sk.metadataNode + "</td></tr>");
								}
								if (!sk.typeIsString()) {
									w.println("<tr><td><b>type:</b></td><td>" + sk.getTypeString() + "</td></tr>");
								}
								if (!sk.ascending) {
									w.println(
											"<tr><td><b>descending:</b></td><td>" + !sk.ascending + "</td></tr>");
								}
								w.println("</table></td></tr>");
							}
						}
						w.println("</table></td></tr>");
					}
				}
				w.println("</table></td></tr>");
			}
		}
		w.println("</table>");
	}

	/**
	 * Writes an XML fragment with no root element; most text goes through Xml.appendXmlText. Empty
	 * pathMaps or automaticPages arrays leave out their wrapper element.
	 */
	public void showAsXml(PrintWriter w, Config config) {
		StringBuffer sb = new StringBuffer();
		sb.append("<name>");
		Xml.appendXmlText(sb, name);
		sb.append("</name>\n");
		sb.append("<pathPrefix>");
		// pathPrefix and the sort key type are appended without Xml.appendXmlText.
		sb.append(pathPrefix);
		sb.append("</pathPrefix>\n");
		sb.append("<previewDestination>");
		Xml.appendXmlText(sb, previewDestination);
		sb.append("</previewDestination>\n");
		if (this.jspRoot != config.jspRoot) {
			sb.append("<jspRoot>");
			Xml.appendXmlText(sb, this.jspRoot);
			sb.append("</jspRoot>\n");
		}
		if (this.objectJspName != config.objectJspName) {
			sb.append("<objectJspName>");
			Xml.appendXmlText(sb, this.objectJspName);
			sb.append("</objectJspName>\n");
		}
		if (this.objHtmlExt != config.objHtmlExt) {
			sb.append("<objHtmlExt>");
			Xml.appendXmlText(sb, this.objHtmlExt);
			sb.append("</objHtmlExt>\n");
		}
		if (this.defaultJspPageName != config.defaultJspPageName) {
			sb.append("<defaultJspPageName>");
			Xml.appendXmlText(sb, this.defaultJspPageName);
			sb.append("</defaultJspPageName>\n");
		}
		if (this.targetUrlPrefix != config.targetUrlPrefix) {
			sb.append("<targetUrlPrefix>");
			Xml.appendXmlText(sb, this.targetUrlPrefix);
			sb.append("</targetUrlPrefix>\n");
		}
		if (this.hostUrl != config.hostUrl) {
			sb.append("<hostUrl>");
			Xml.appendXmlText(sb, this.hostUrl);
			sb.append("</hostUrl>\n");
		}
		if (this.removePathPrefix != config.removePathPrefix) {
			sb.append("<removePathPrefix>");
			Xml.appendXmlText(sb, String.valueOf(this.removePathPrefix));
			sb.append("</removePathPrefix>\n");
		}
		if (this.indexEnginePostPattern != null) {
			sb.append("<indexEnginePostPattern>");
			Xml.appendXmlText(sb, this.indexEnginePostPattern);
			sb.append("</indexEnginePostPattern>\n");
		}
		if (this.indexEnginePostPatternDelete != null) {
			sb.append("<indexEnginePostPatternDelete>");
			Xml.appendXmlText(sb, this.indexEnginePostPatternDelete);
			sb.append("</indexEnginePostPatternDelete>\n");
		}
		if (this.expirationDays != config.expirationDays) {
			sb.append("<expirationDays>");
			Xml.appendXmlText(sb, String.valueOf(this.expirationDays));
			sb.append("</expirationDays>\n");
		}
		if (this.dateChangeDelay != config.dateChangeDelay) {
			sb.append("<dateChangeDelay>");
			Xml.appendXmlText(sb, String.valueOf(this.dateChangeDelay));
			sb.append("</dateChangeDelay>\n");
		}
		if (this.ignoreDelete != config.ignoreDelete) {
			sb.append("<ignoreDelete>");
			Xml.appendXmlText(sb, String.valueOf(this.ignoreDelete));
			sb.append("</ignoreDelete>\n");
		}
		if (this.pageBeforeObjects != config.pageBeforeObjects) {
			sb.append("<pageBeforeObjects>");
			Xml.appendXmlText(sb, String.valueOf(this.pageBeforeObjects));
			sb.append("</pageBeforeObjects>\n");
		}
		if (this.metadataCompatibleMode != config.metadataCompatibleMode) {
			sb.append("<metadataCompatibleMode>");
			Xml.appendXmlText(sb, String.valueOf(this.metadataCompatibleMode));
			sb.append("</metadataCompatibleMode>\n");
		}
		if (this.jspProcessAll != config.jspProcessAll) {
			sb.append("<jspProcessAll>");
			Xml.appendXmlText(sb, String.valueOf(this.jspProcessAll));
			sb.append("</jspProcessAll>\n");
		}
		if (this.metadataContextNode != config.metadataContextNode) {
			sb.append("<metadataContextNode>");
			Xml.appendXmlText(sb, this.metadataContextNode);
			sb.append("</metadataContextNode>\n");
		}
		if (this.metadataPredicate != config.metadataPredicate) {
			sb.append("<metadataPredicate>");
			Xml.appendXmlText(sb, this.metadataPredicate);
			sb.append("</metadataPredicate>\n");
		}
		if (this.metadataPubStart != config.metadataPubStart) {
			sb.append("<metadataPubStart>");
			Xml.appendXmlText(sb, this.metadataPubStart);
			sb.append("</metadataPubStart>\n");
		}
		if (this.metadataPubEnd != config.metadataPubEnd) {
			sb.append("<metadataPubEnd>");
			Xml.appendXmlText(sb, this.metadataPubEnd);
			sb.append("</metadataPubEnd>\n");
		}
		if (this.metadataWebPagesNodeSet != config.metadataWebPagesNodeSet) {
			sb.append("<metadataWebPagesNodeSet>");
			Xml.appendXmlText(sb, this.metadataWebPagesNodeSet);
			sb.append("</metadataWebPagesNodeSet>\n");
		}
		if (this.fileTransferAsync != config.fileTransferAsync) {
			sb.append("<fileTransferAsync>");
			Xml.appendXmlText(sb, String.valueOf(this.fileTransferAsync));
			sb.append("</fileTransferAsync>\n");
		}
		FtpParams p = ftpParams;
		while (p != null) {
			sb.append("<fileTransfer>");
			if (p.fileTransferMethod != null) {
				sb.append("<fileTransferMethod>");
				Xml.appendXmlText(sb, p.fileTransferMethod);
				sb.append("</fileTransferMethod>\n");
			}
			if (p.fileTransferRoot != null) {
				sb.append("<fileTransferRoot>");
				Xml.appendXmlText(sb, p.fileTransferRoot);
				sb.append("</fileTransferRoot>\n");
			}
			if (p.fileTransferCmd != null) {
				sb.append("<fileTransferCmd>");
				Xml.appendXmlText(sb, p.fileTransferCmd);
				sb.append("</fileTransferCmd>\n");
			}
			if (p.user != null) {
				sb.append("<user>");
				Xml.appendXmlText(sb, p.user);
				sb.append("</user>\n");
			}
			if (p.password != null) {
				char[] pass = new char[p.password.length()];
				Arrays.fill(pass, '*');
				sb.append("<password>");
				Xml.appendXmlText(sb, new String(pass));
				sb.append("</password>\n");
			}
			if (!p.useTmpFile) {
				sb.append("<useTmpFile>");
				Xml.appendXmlText(sb, String.valueOf(p.useTmpFile));
				sb.append("</useTmpFile>\n");
			}
			sb.append("</fileTransfer>\n");
			p = p.next;
		}
		if (pathMaps != null && pathMaps.length > 0) {
			sb.append("<pathMaps>\n");
			for (int j = 0; j < pathMaps.length; j++) {
				sb.append("<map>\n");
				PathMap m = pathMaps[j];
				if (m.metadataFilter != null) {
					sb.append("<metadataFilter>");
					Xml.appendXmlText(sb, m.metadataFilter);
					sb.append("</metadataFilter>\n");
				}
				if (m.input != null) {
					sb.append("<input>");
					Xml.appendXmlText(sb, m.input.getPattern());
					sb.append("</input>\n");
				}
				if (m.jsp != null) {
					sb.append("<jsp>");
					Xml.appendXmlText(sb, m.jsp.toString());
					sb.append("</jsp>\n");
				}
				if (m.output != null) {
					sb.append("<output>");
					Xml.appendXmlText(sb, m.output.toString());
					sb.append("</output>\n");
				}
				if (m.outputFilterClass != null) {
					sb.append("<outputFilterClass>");
					Xml.appendXmlText(sb, m.outputFilterClass);
					sb.append("</outputFilterClass>\n");
				}
				if (m.skip) {
					sb.append("<skip>");
					Xml.appendXmlText(sb, "true");
					sb.append("</skip>\n");
				}
				if (m.nullFileTransfer) {
					sb.append("<nullFileTransfer>");
					Xml.appendXmlText(sb, "true");
					sb.append("</nullFileTransfer>\n");
				}
				sb.append("</map>\n");
			}
			sb.append("</pathMaps>\n");
		}
		if (automaticPages != null && automaticPages.length > 0) {
			sb.append("<automaticPages>\n");
			for (int j = 0; j < automaticPages.length; j++) {
				sb.append("<automaticPage>\n");
				if (automaticPages[j].metadataNode != null) {
					sb.append("<metadataNode>");
					Xml.appendXmlText(sb, automaticPages[j].metadataNode);
					sb.append("</metadataNode>\n");
				}
				if (automaticPages[j].metadataNodeValue != null) {
					sb.append("<metadataNodeValue>");
					Xml.appendXmlText(sb, automaticPages[j].metadataNodeValue);
					sb.append("</metadataNodeValue>\n");
				}
				if (automaticPages[j].methodeDwp != null) {
					sb.append("<methodeDwp>");
					Xml.appendXmlText(sb, automaticPages[j].methodeDwp);
					sb.append("</methodeDwp>\n");
				}
				if (automaticPages[j].pageZones != null && automaticPages[j].pageZones.length > 0) {
					sb.append("<pageZones>\n");
					for (int k = 0; k < automaticPages[j].pageZones.length; k++) {
						PageZone pz = automaticPages[j].pageZones[k];
						sb.append("<pageZone>");
						if (pz.name != null) {
							sb.append("<name>");
							Xml.appendXmlText(sb, pz.name);
							sb.append("</name>\n");
						}
						if (pz.maxObjects > 0) {
							sb.append("<maxObjects>");
							Xml.appendXmlText(sb, Integer.toString(pz.maxObjects));
							sb.append("</maxObjects>\n");
						}
						if (pz.metadataPageZonePredicate != null) {
							sb.append("<metadataPageZonePredicate>");
							Xml.appendXmlText(sb, pz.metadataPageZonePredicate);
							sb.append("</metadataPageZonePredicate>\n");
						}
						if (pz.sortKeys != null && pz.sortKeys.length > 0) {
							sb.append("<sortKeys>\n");
							for (int l = 0; l < pz.sortKeys.length; l++) {
								SortKey sk = pz.sortKeys[l];
								sb.append("<sortKey>");
								if (sk.metadataNode != null) {
									sb.append("<metadataNode>");
									Xml.appendXmlText(sb, sk.metadataNode);
									sb.append("</metadataNode>\n");
								}
								if (!sk.typeIsString()) {
									sb.append("<type>");
									sb.append(sk.getTypeString());
									sb.append("</type>\n");
								}
								if (!sk.ascending) {
									// Descending order is written as an empty element; ascending
									// keys write nothing.
									sb.append("<descending/>");
								}
								sb.append("</sortKey>\n");
							}
							sb.append("</sortKeys>\n");
						}
						sb.append("</pageZone>\n");
					}
					sb.append("</pageZones>\n");
				}
				sb.append("</automaticPage>\n");
			}
			sb.append("</automaticPages>\n");
		}
		w.print(sb.toString());
	}

	/**
	 * Restarts the worker of each task in the main chain; tasks in explictFtpTask keep their
	 * workers. Always returns true.
	 */
	boolean resetAsync() {
		for (FtpTask t = ftpTask; t != null; t = t.next) {
			t.reset();
		}
		return true;
	}

	/**
	 * Appends the aborted jobs of the task with id qn to the tail of its queue and wakes the
	 * worker. Only the main chain is searched, so ids of 100 or more, which belong to URL tasks,
	 * match nothing.
	 */
	void requeueAllAborted(int qn) {
		for (FtpTask t = ftpTask; t != null; t = t.next) {
			if (t.id == qn) {
				synchronized (t) {
					t.queuedFtpJobs.addAll(t.abortedFtpJobs);
					t.abortedFtpJobs.clear();
					t.notify();
				}
			}
		}
	}

	/**
	 * pos is the row index from showFtpQueues; an index out of range makes LinkedList.remove
	 * throw. Each removal shifts later rows, so a page shown before a removal may point at a
	 * different job.
	 */
	void requeueAborted(int qn, int pos) throws Exception {
		for (FtpTask t = ftpTask; t != null; t = t.next) {
			if (t.id == qn) {
				synchronized (t) {
					t.queuedFtpJobs.add(t.abortedFtpJobs.remove(pos));
					t.notify();
				}
			}
		}
	}

	/**
	 * Drops all aborted jobs of the task with id qn; their proxies are never released, since
	 * release only follows a successful exec.
	 */
	void removeAllAborted(int qn) {
		for (FtpTask t = ftpTask; t != null; t = t.next) {
			if (t.id == qn) {
				synchronized (t) {
					t.abortedFtpJobs.clear();
					t.notify();
				}
			}
		}
	}

	/**
	 * Same position rules as requeueAborted, but the job is discarded instead of queued again.
	 */
	void removeAborted(int qn, int pos) throws Exception {
		for (FtpTask t = ftpTask; t != null; t = t.next) {
			if (t.id == qn) {
				synchronized (t) {
					t.abortedFtpJobs.remove(pos);
					t.notify();
				}
			}
		}
	}

	/**
	 * Returns null for an unknown qn, and also for a bad pos, because the exception is swallowed.
	 */
	AsyncFtpJob getAbortedJob(int qn, int pos) {
		for (FtpTask t = ftpTask; t != null; t = t.next) {
			if (t.id == qn) {
				try {
					synchronized (t) {
						return (AsyncFtpJob) t.abortedFtpJobs.get(pos);
					}

				} catch (Exception ex) {
				}
			}
		}
		return null;
	}

	/**
	 * The copy publisher is destroyed first, then both task chains are told to stop.
	 */
	void destroy() {
		if (webPubImpl != null) {
			webPubImpl.destroy();
			webPubImpl = null;
		}
		stopFtp();
	}

	/**
	 * Stops the workers of both the main and the URL task chains; each thread ends at its next
	 * check, and queued jobs stay in the lists.
	 */
	void stopFtp() {
		FtpTask t = ftpTask;
		while (t != null) {
			t.stop();
			t = t.next;
		}
		t = this.explictFtpTask;
		while (t != null) {
			t.stop();
			t = t.next;
		}
	}

	/**
	 * Builds the queue page. Each form posts an op named after one of the methods above, with
	 * dest, qn set to the task id and pos set to the row index. Each task's lists are read inside
	 * its monitor, so its worker cannot change them while they are being rendered.
	 */
	void showFtpQueues(PrintWriter w, String requestURL) {
		StringBuffer sb = new StringBuffer();
		sb.append("<table><tr><td><h3>Destination: <code>" + this.name + "</code></h3></td>\n");
		sb.append("<td><form action='" + requestURL + "' method='get'>\n");
		sb.append("<input type=hidden name=op value='resetAsync'>\n");
		sb.append("<input type=hidden name='dest' value='");
		sb.append(this.name);
		sb.append("'>\n");
		sb.append("<input type=submit value='Restart queue'></form>\n");
		sb.append("</td>\n");
		sb.append("</tr></table>\n");

		try {
			for (FtpTask t = ftpTask; t != null; t = t.next) {
				// Only the main chain is shown, matching the requeue and remove methods.
				synchronized (t) {
					sb.append("<h3>Queue number: ");
					sb.append(t.id);
					sb.append("</h3>\n");
					if (t.queuedFtpJobs.size() > 0) {
						sb.append("<table frame=box>\n");
						sb.append("<tr>\n");
						sb.append("<th>&nbsp;source file&nbsp;</th>\n");
						sb.append("<th>&nbsp;destination file&nbsp;</th>\n");
						sb.append("<th>&nbsp;for delete&nbsp;</th>\n");
						sb.append("<th>&nbsp;in progress&nbsp;</th>\n");
						sb.append("</tr>\n");
						ListIterator lit = t.queuedFtpJobs.listIterator(0);
						while (lit.hasNext()) {
							AsyncFtpJob job = (AsyncFtpJob) lit.next();
							sb.append("<tr>\n");
							sb.append(
									"<td>&nbsp;" + (job.isUpdate ? job.proxyFile.toString() : "") + "&nbsp;</td>\n");
							sb.append("<td>&nbsp;" + job.targetPath + "&nbsp;</td>\n");
							sb.append("<td>&nbsp;" + (job.isUpdate ? "" : "true") + "&nbsp;</td>\n");
							sb.append("<td>&nbsp;" + (job.inProgress ? "true" : "") + "&nbsp;</td>\n");
							sb.append("</tr>\n");
						}
						sb.append("</table>\n");
					} else {
						sb.append("<p>No queued jobs</p>\n");
					}
					if (t.abortedFtpJobs != null && t.abortedFtpJobs.size() > 0) {
						sb.append("<table><tr><td valign=top><strong>Aborted jobs</strong><br></td>\n");
						sb.append("<td><form action='" + requestURL + "' method='get'>\n");
						sb.append("<input type=hidden name=op value='requeueAllAborted'>\n");
						sb.append("<input type=hidden name='dest' value='");
						sb.append(this.name);
						sb.append("'>\n");
						sb.append("<input type=hidden name='qn' value='");
						sb.append(t.id);
						sb.append("'>\n");
						sb.append("<input type=submit value='Queue again'></form>\n");
						sb.append("</td>");
						sb.append("<td><form action='" + requestURL + "' method='get'>\n");
						sb.append("<input type=hidden name=op value='removeAllAborted'>\n");
						sb.append("<input type=hidden name='dest' value='");
						sb.append(this.name);
						sb.append("'>\n");
						sb.append("<input type=hidden name='qn' value='");
						sb.append(t.id);
						sb.append("'>\n");
						sb.append("<input type=submit value='Remove all'></form>\n");
						sb.append("</td>");
						sb.append("</tr></table>\n");
						sb.append("<table frame=box>\n");
						sb.append("<tr>\n");
						sb.append("<th>&nbsp;source file&nbsp;</th>\n");
						sb.append("<th>&nbsp;destination file&nbsp;</th>\n");
						sb.append("<th>&nbsp;for delete&nbsp;</th>\n");
						sb.append("<th>&nbsp;&nbsp;</th>\n");
						sb.append("<th>&nbsp;&nbsp;</th>\n");
						sb.append("</tr>\n");
						ListIterator lit = t.abortedFtpJobs.listIterator(0);
						int j = 0;
						while (lit.hasNext()) {
							AsyncFtpJob job = (AsyncFtpJob) lit.next();
							sb.append("<tr>\n");
							sb.append(
									"<td>&nbsp;" + (job.isUpdate ? job.proxyFile.toString() : "") + "&nbsp;</td>\n");
							sb.append("<td>&nbsp;" + job.targetPath + "&nbsp;</td>\n");
							sb.append("<td>&nbsp;" + (job.isUpdate ? "" : "true") + "&nbsp;</td>\n");
							sb.append("<td valign=middle><form action='" + requestURL + "' method='get'>\n");
							sb.append("<input type=hidden name=op value='requeueAborted'>\n");
							sb.append("<input type=hidden name='dest' value='");
							sb.append(this.name);
							sb.append("'>\n");
							sb.append("<input type=hidden name='qn' value='");
							sb.append(t.id);
							sb.append("'>\n");
							sb.append("<input type=hidden name='pos' value='");
							sb.append(j);
							sb.append("'>\n");
							sb.append("<input type=submit value='Queue again'></form>\n");
							sb.append("</td>\n");
							sb.append("<td valign=middle><form action='" + requestURL + "' method='get'>\n");
							sb.append("<input type=hidden name=op value='removeAborted'>\n");
							sb.append("<input type=hidden name='dest' value='");
							sb.append(this.name);
							sb.append("'>\n");
							sb.append("<input type=hidden name='qn' value='");
							sb.append(t.id);
							sb.append("'>\n");
							sb.append("<input type=hidden name='pos' value='");
							sb.append(j);
							sb.append("'>\n");
							sb.append("<input type=submit value='Remove'></form>\n");
							sb.append("</td>\n");
							sb.append("</tr>\n");
							j++;
						}
						sb.append("</table>\n");
						sb.append("<h3>&nbsp;</h3>\n");
					} else {
						sb.append("<p>No aborted jobs</p>\n");
					}
				}
			}
		} catch (Exception ex) {
			log.error(ex.toString());
		}
		w.println(sb.toString());
	}

	/**
	 * Returns the zone from the first automatic page whose methodeDwp equals dwp; each zone must
	 * have a non-null name, because equals is called on it.
	 */
	PageZone getPageZone(String dwp, String zone) {
		if (automaticPages != null && dwp != null) {
			for (int j = 0; j < automaticPages.length; j++) {
				if (automaticPages[j].methodeDwp != null && automaticPages[j].methodeDwp.equals(dwp)) {
					for (int k = 0; k < automaticPages[j].pageZones.length; k++) {
						if (automaticPages[j].pageZones[k].name.equals(zone)) {
							return automaticPages[j].pageZones[k];
						}
					}
				}
			}
		}
		return null;
	}

	// sustituye cada expresion XPath entre comillas invertidas por su valor sobre el metadata;
	// una comilla invertida precedida de '\' se toma literal
	String interpolateMetadata(String subst, Document metadata, String path, PubContext pubc)
			throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, org.xml.sax.SAXException,
			java.io.IOException, StringUtil.Not_ISO_8859_1_String {

		// A null input is returned as null; input without a backquote is returned unchanged,
		// before any metadata is loaded.
		if (subst == null)
			return subst;
		int pos;
		// Example: "a`/x/y`b", where /x/y has the string value "7", gives "a7b"; the expression is
		// evaluated on the metadata document, not on the context node.
		if ((pos = subst.indexOf(BACKQ, 0)) >= 0) {
			int len = subst.length();
			int start = 0;
			StringBuffer out = new StringBuffer();
			while (true) {
				// A backslash before a backquote is dropped and the backquote is kept as text:
				// "a\`b" gives "a`b".
				while (pos > 0 && subst.charAt(pos - 1) == '\\') {
					out.append(subst.substring(start, pos - 1));
					start = pos;
					pos = subst.indexOf(BACKQ, start + 1);
				}
				// No backquote left: the rest of the text is appended and the result is complete.
				if (pos == -1) {
					out.append(subst.substring(start));
					return out.toString();
				}
				StringBuffer inside;
				out.append(subst.substring(start, pos));
				start = pos + 1;
				pos = subst.indexOf(BACKQ, start);
				inside = new StringBuffer();
				// Inside an expression, an escaped backquote also becomes part of the expression
				// text.
				while (pos > 0 && subst.charAt(pos - 1) == '\\') {
					inside.append(subst.substring(start, pos - 1));
					start = pos;
					pos = subst.indexOf(BACKQ, start + 1);
				}
				// An unclosed expression is copied back with its opening backquote and is not
				// evaluated.
				if (pos == -1) {
					inside.append(subst.substring(start));
					out.append(BACKQ);
					out.append(inside.toString());
					return out.toString();
				}
				inside.append(subst.substring(start, pos));
				start = pos + 1;
				// Metadata is loaded from the repository only when an expression is about to be
				// evaluated; this needs pubc when metadata is null and path is set.
				if (metadata == null && path != null) {
					EomDbObject obj = new EomDbObject(pubc.eomDb, path);
					metadata = obj.buildDbMetadata(null);
				}
				// Without metadata, the original string is returned unchanged, even if earlier
				// parts were already copied.
				if (metadata == null)
					return subst;
				try {
					// A failing expression contributes nothing to the output and is logged; the
					// scan continues after it.
					org.jaxen.XPath xpath = new org.jaxen.dom.DOMXPath(inside.toString());
					out.append(xpath.stringValueOf(metadata));
				} catch (Exception ex) {
					log.error("interpolateMetadata: " + ex.toString());
					log.debug("subst: " + subst);
					log.debug("path: " + path);
				}
				pos = subst.indexOf(BACKQ, start);
			}
		}
		return subst;
	}

	/**
	 * Returns the first map whose input occurs in path and whose filter, if any, is true. Metadata
	 * is loaded at most once, on the first map that has a filter, and reused for the later maps.
	 */
	public PathMap getPathMap(String path, Document metadata, EomDbObject obj, PubContext pubc) {

		if (pathMaps != null) {
			Perl5Matcher matcher = new Perl5Matcher();
			for (int j = 0; j < pathMaps.length; j++) {
				try {
					// contains finds the pattern anywhere in path, so an unanchored pattern like
					// "\.xml" matches any path that contains it.
					if (matcher.contains(path, pathMaps[j].input)) {
						if (pathMaps[j].metadataFilter != null && pathMaps[j].metadataFilter.length() > 0) {
							// When metadata cannot be obtained, maps with a filter are skipped
							// instead of ending the search.
							if (metadata == null) {
								if (path != null) {
									if (obj == null) {
										obj = new EomDbObject(pubc.eomDb, path);
									}
									metadata = obj.buildDbMetadata(null);
								}
								if (metadata == null) {
									continue;
								}
							}
							org.jaxen.dom.DOMXPath xp = new org.jaxen.dom.DOMXPath(pathMaps[j].metadataFilter);
							// The filter is evaluated on the metadataContextNode selection, or on
							// the document when that selection is empty.
							if (!xp.booleanValueOf(getContextNode(metadata))) {
								continue;
							}
						}
						return pathMaps[j];
					}
				} catch (Exception ex) {
					// Any other error ends the search with null; later maps are not tried.
					log.error(ex.toString());
					log.error("getPathMap (dest: " + name + "): " + ex.toString());
					log.debug("path: " + path);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Turns the map's jsp substitution into a JSP path. SkipObjectException passes through to the
	 * caller, and other errors are logged and give null, which makes callers use their default
	 * lookup.
	 */
	String getJspFromPattern(Destination.PathMap pathMap, String path, Document metadata, PubContext pubc)
			throws SkipObjectException {
		// Checks the destination's pathMaps field, not the pathMap argument, which is dereferenced
		// directly.
		if (pathMaps != null) {
			Perl5Matcher matcher = new Perl5Matcher();
			try {
				if (pathMap.skip)
					throw new SkipObjectException(path);
				if (pathMap.jsp == null)
					return null;
				String jsp;
				// A substitution count of -1 replaces every match. Example: input
				// "^/site/(.*)\.xml$" and jsp "/tpl/$1.jsp" on "/site/a.xml" give "/tpl/a.jsp";
				// the result is then interpolated.
				jsp = interpolateMetadata(Util.substitute(matcher, pathMap.input, pathMap.jsp, path, -1), metadata, path, pubc);
				if (log.isDebugEnabled()) {
					log.debug("jsp path: " + jsp);
				}
				return jsp;
			} catch (SkipObjectException ex) {
				throw ex;
			} catch (Exception ex) {
				log.error("getJspFromPattern (dest: " + name + "): " + ex.toString());
				log.debug("path: " + path);
			}
		}
		return null;
	}

	/**
	 * Like getJspFromPattern for the output path, with an optional filter class that rewrites the
	 * result.
	 */
	String getOutputFromPattern(Destination.PathMap pathMap, String path, Document metadata, PubContext pubc)
			throws SkipObjectException {

		if (pathMap != null) {
			Perl5Matcher matcher = new Perl5Matcher();
			try {
				if (pathMap.skip)
					throw new SkipObjectException(path);
				if (pathMap.output == null)
					return null;
				String out = interpolateMetadata(Util.substitute(matcher, pathMap.input, pathMap.output, path, -1), metadata, path, pubc);
				// The filter class is loaded and instantiated again on every call.
				if (pathMap.outputFilterClass != null) {
					try {
						Class cl = Class.forName(pathMap.outputFilterClass);
						Object filter = cl.newInstance();
						ClassLoader loader = cl.getClassLoader();
						Class[] pars = new Class[1];
						// Resolves String through the filter's class loader, so getMethod looks
						// for filter(java.lang.String).
						pars[0] = Class.forName("java.lang.String", false, loader);
						Method m = cl.getMethod("filter", pars);
						Object[] o = new Object[1];
						o[0] = out;
						out = (String) m.invoke(filter, o);
					} catch (Exception ex) {
						// A failing filter leaves the unfiltered path in place.
						log.error("filter invoke: " + ex);
					}
				}
				return out;
			} catch (SkipObjectException ex) {
				throw ex;
			} catch (Exception ex) {
				log.error(ex.toString());
				log.error("getOutputFromPattern (dest: " + name + "): " + ex.toString());
				log.debug("path: " + path);
			}
		}
		return null;
	}

	/**
	 * A matching map's jsp wins. Otherwise only XML objects, or any object when jspProcessAll is
	 * set, get a JSP, found by searching from the object's folder upward.
	 */
	String getObjectJspPath(Destination.PathMap pathMap, String path, boolean isXml, String outputTemplate, Document metadata, PubContext pubc,
			ServletContext sc)
			throws SkipObjectException {

		String objectJsp;
		boolean jspFound = false;
		String jspPath = null;
		if (pathMap != null && (jspPath = getJspFromPattern(pathMap, path, metadata, pubc)) != null)
			return jspPath;

		// outputTemplate, when given, replaces objectJspName as the base name; ".jsp" is always
		// appended.
		if (isXml || jspProcessAll) {
			if (outputTemplate == null) {
				objectJsp = objectJspName + ".jsp";
			} else {
				objectJsp = outputTemplate + ".jsp";
			}
		} else {
			return null;
		}
		int pos;
		String t = path;
		// For "/a/b/c.xml" with jspRoot "/jsp", this tries "/jsp/a/b/object.jsp",
		// "/jsp/a/object.jsp" and then "/jsp/object.jsp", stopping at the first file that exists.
		while ((pos = t.lastIndexOf('/')) >= 0) {
			jspPath = jspRoot + t.substring(0, pos + 1) + objectJsp;
			String rp;
			if ((rp = sc.getRealPath(jspPath)) != null) {
				if (new File(rp).exists()) {
					jspFound = true;
					break;
				}
			}
			t = t.substring(0, pos);
		}
		// When nothing exists, the last candidate tried (the one at the root) is still returned
		// after the error is logged; a path with no '/' returns null.
		if (!jspFound) {
			log.error(objectJsp + " not found for " + path);
		}
		return jspPath;
	}

	/**
	 * Passes the object's path, metadata and XML flag to the String form.
	 */
	public String getObjectDestinationPath(WebObject webObj)
			throws SkipObjectException, PermissionDenied, RepositoryError, org.xml.sax.SAXException,
			java.io.IOException, StringUtil.Not_ISO_8859_1_String {
		return getObjectDestinationPath(
				webObj.getPath(),
				webObj.getMetadata(),
				webObj.isXmlDbType());
	}

	/**
	 * Calls with no template and no PubContext, so no time suffix is added, and getPathMap gets
	 * null for both obj and pubc.
	 */
	public String getObjectDestinationPath(String path, Document dbMetadata, boolean isXml) throws SkipObjectException {
		return getObjectDestinationPath(getPathMap(path, dbMetadata, null, null), path, null, isXml, dbMetadata, null);
	}

	public String getObjectDestinationPath(WebObject webObj, String contentId)
			throws SkipObjectException, PermissionDenied, RepositoryError, org.xml.sax.SAXException,
			java.io.IOException, StringUtil.Not_ISO_8859_1_String {
		return getObjectDestinationPath(
				webObj.getPath(),
				webObj.getMetadata(),
				webObj.isXmlDbType(),
				contentId);
	}

	/**
	 * Inserts contentId before the last dot: "/a/b.html" with "2" gives "/a/b-2.html"; with no
	 * dot, "-2" is appended.
	 */
	public String getObjectDestinationPath(String path, Document dbMetadata, boolean isXml, String contentId)
			throws SkipObjectException {
		String outputPath = getObjectDestinationPath(path, dbMetadata, isXml);
		if (outputPath != null && contentId != null) {
			int j;
			if ((j = outputPath.lastIndexOf('.')) >= 0) {
				outputPath = outputPath.substring(0, j) + '-' + contentId + outputPath.substring(j);
			} else {
				outputPath = outputPath + '-' + contentId;
			}
		}
		return outputPath;
	}

	public String getObjectDestinationUrl(WebObject webObj, String contentId, boolean absolute)
			throws PermissionDenied, RepositoryError, SkipObjectException, org.xml.sax.SAXException,
			java.io.IOException, StringUtil.Not_ISO_8859_1_String {
		return getObjectDestinationUrl(
				webObj.getPath(),
				webObj.getMetadata(),
				webObj.isXmlDbType(),
				contentId,
				absolute);
	}

	public String getObjectDestinationUrl(
			String path,
			Document dbMetadata,
			boolean isXml,
			String contentId,
			boolean absolute)
			throws SkipObjectException {
		return getObjectDestinationUrl(
				getObjectDestinationPath(
						path,
						dbMetadata,
						isXml,
						contentId),
				absolute);
	}

	/**
	 * Encodes outputPath through URI, then prefixes targetUrlPrefix, adding a '/' only when the
	 * encoded path is relative: prefix "/web" with "a/b.html" gives "/web/a/b.html".
	 */
	public String getObjectDestinationUrl(String outputPath, boolean absolute) {
		URI u = new URI();
		u.setPath(outputPath);
		String op = u.toString();
		String destUrl = targetUrlPrefix.length() > 0 && op.length() > 0 && op.charAt(0) != '/' ? targetUrlPrefix + '/' + u.toString()
				: targetUrlPrefix + u.toString();
		// With absolute set, the URL is resolved with hostUrl through URI.resolve; if that fails,
		// the relative URL is returned.
		if (absolute && hostUrl.length() > 0) {
			try {
				destUrl = new URI(destUrl).resolve(new URI(hostUrl)).toString();
			} catch (Exception ex) {
			}
		}
		return destUrl;
	}

	/**
	 * A matching map's output wins. Otherwise the path gets the HTML extension if it is XML, loses
	 * pathPrefix if removePathPrefix is set, and gets the PubContext's time suffix put in front.
	 */
	public String getObjectDestinationPath(
			Destination.PathMap pathMap,
			String path,
			String outputTemplate,
			boolean isXml,
			Document metadata,
			PubContext pubc)
			throws SkipObjectException {

		String destPath;

		if (pathMap != null && (destPath = getOutputFromPattern(pathMap, path, metadata, pubc)) != null)
			return destPath;

		destPath = path;
		// Example: objHtmlExt ".html" turns "/news/a/b.xml" into "/news/a/b.html"; outputTemplate
		// "x.shtml" uses ".shtml" instead.
		if (isXml) {
			String objHtmlExt = this.objHtmlExt;
			int pos;
			if (outputTemplate != null && (pos = outputTemplate.lastIndexOf('.')) >= 0) {
				objHtmlExt = outputTemplate.substring(pos);
			}
			if ((pos = destPath.lastIndexOf('.')) >= 0) {
				destPath = destPath.substring(0, pos) + objHtmlExt;
			} else {
				destPath += objHtmlExt;
			}
		}
		// The prefix is removed only at a folder boundary: "/news/a/b.html" becomes "/a/b.html",
		// while "/newsroom/x" is left alone.
		if (removePathPrefix && destPath.startsWith(pathPrefix) && destPath.charAt(pathPrefix.length()) == '/') {
			destPath = destPath.substring(pathPrefix.length());
		}
		// resolvedTimeSuffix is put in front of the whole path; without a PubContext, nothing is
		// added.
		if (pubc != null) {
			destPath = pubc.resolvedTimeSuffix + destPath;
		}
		return destPath;
	}
	
	/**
	 * A matching map's jsp wins. Otherwise a template that starts with '/' is taken from jspRoot,
	 * and any other template from the page's own folder; unlike object JSPs, there is no upward
	 * search, and a missing file gives null.
	 */
	String getPageJspPath(
			Destination.PathMap pathMap,
			String path,
			PageData pageData,
			Document metadata,
			PubContext pubc,
			ServletContext sc)
			throws SkipObjectException {
		String jspPath;

		if (pathMap != null && (jspPath = getJspFromPattern(pathMap, path, metadata, pubc)) != null)
			return jspPath;

		// "/tpl/front" gives jspRoot + "/tpl/front.jsp"; for path "/s/p.dwp", "front" gives
		// jspRoot + "/s/front.jsp".
		if (pageData.pageTemplate != null &&
				pageData.pageTemplate.length() > 0 &&
				pageData.pageTemplate.charAt(0) == '/') {
			jspPath = jspRoot + pageData.pageTemplate + ".jsp";
		} else {
			int pos;
			if ((pos = path.lastIndexOf('/')) < 0) {
				log.error("bad dwp request path: " + path);
				return null;
			} else {
				jspPath = jspRoot + path.substring(0, pos + 1) + pageData.pageTemplate + ".jsp";
			}
		}
		String rp;
		// getRealPath can return null when the context cannot map the path; that is treated like a
		// missing file.
		if ((rp = sc.getRealPath(jspPath)) != null &&
				(new File(rp)).exists()) {
			return jspPath;
		} else {
			log.error(jspPath + " not found for " + path);
		}
		return null;
	}

	/**
	 * A matching map's output wins. Otherwise the page name is placed in the page's folder; unlike
	 * object paths, no time suffix is added.
	 */
	String getPageDestinationPath(
			Destination.PathMap pathMap,
			String path,
			PageData pageData,
			Document metadata,
			PubContext pubc)
			throws SkipObjectException {
		String destPath;
		if (pathMap != null && (destPath = getOutputFromPattern(pathMap, path, metadata, pubc)) != null)
			return destPath;

		// A pageName starting with '/' is used as the whole path; ".htm" may still be appended
		// below.
		if (pageData.pageName != null &&
				pageData.pageName.length() > 0 &&
				pageData.pageName.charAt(0) == '/') {
			destPath = pageData.pageName;
		} else {
			int pos;
			destPath = path.substring(0, path.lastIndexOf('/') + 1);
			// With pathPrefix "/news", path "/news/sec/p.dwp" and pageName "index", this gives
			// "/sec/" and finally "/sec/index.htm".
			if (removePathPrefix && destPath.startsWith(pathPrefix) && destPath.charAt(pathPrefix.length()) == '/') {
				destPath = destPath.substring(pathPrefix.length());
			} else {
				// Used only when the prefix was not removed: "/root/sec/" becomes "/sec/" by
				// dropping the first folder.
				if (omitMethodeRootFromPages) {
					if ((pos = destPath.indexOf('/', 1)) > 0) {
						destPath = destPath.substring(pos);
					}
				}
			}
			destPath += pageData.pageName;
		}
		// Dereferences pageName, so pageName must be non-null on every path through this method;
		// ".htm" is added only when the name has no dot.
		destPath = destPath + (pageData.pageName.lastIndexOf('.') == -1 ? ".htm" : "");
		return destPath;
	}

	/**
	 * Compiled once and kept; an invalid expression is logged on every call and stays null, so
	 * callers treat it as unset.
	 */
	public org.jaxen.XPath getMetadataContextNodeXPath() {
		if (metadataContextNodeXPath == null && metadataContextNode != null && metadataContextNode.length() > 0) {
			try {
				metadataContextNodeXPath = new org.jaxen.dom.DOMXPath(metadataContextNode);
			} catch (org.jaxen.JaxenException ex) {
				log.error("getMetadataContextNodeXPath: " + metadataContextNode, ex);
			}
		}
		return metadataContextNodeXPath;
	}

	public org.jaxen.XPath getMetadataPubStartXPath() {
		if (metadataPubStartXPath == null && metadataPubStart != null && metadataPubStart.length() > 0) {
			try {
				metadataPubStartXPath = new org.jaxen.dom.DOMXPath(metadataPubStart);
			} catch (org.jaxen.JaxenException ex) {
				log.error("getMetadataPubStartXPath: " + metadataPubStart, ex);
			}
		}
		return metadataPubStartXPath;
	}

	public org.jaxen.XPath getMetadataPubEndXPath() {
		if (metadataPubEndXPath == null && metadataPubEnd != null && metadataPubEnd.length() > 0) {
			try {
				metadataPubEndXPath = new org.jaxen.dom.DOMXPath(metadataPubEnd);
			} catch (org.jaxen.JaxenException ex) {
				log.error("getMetadataPubEndXPath: " + metadataPubEnd, ex);
			}
		}
		return metadataPubEndXPath;
	}

	/**
	 * Falls back to the document when no context expression is set, when it selects nothing, or
	 * when evaluation throws.
	 */
	org.w3c.dom.Node getContextNode(Document doc) {
		Node n = null;
		if (this.getMetadataContextNodeXPath() != null) {
			try {
				n = (Node) metadataContextNodeXPath.selectSingleNode(doc);
			} catch (Exception ex) {
				log.error("getContextNode: ", ex);
			}
		}
		if (n == null) {
			n = doc;
		}
		return n;
	}

	/**
	 * Returns false, not true, when no predicate is configured or when evaluation fails.
	 */
	boolean matchPredicate(Node contextNode) {
		if (metadataPredicate != null && metadataPredicate.length() > 0) {
			try {
				return (new org.jaxen.dom.DOMXPath(metadataPredicate)).booleanValueOf(contextNode);
			} catch (Exception e) {
				log.error("matchPredicate: " + e.toString());
			}
		}
		return false;
	}

	/**
	 * Writes pubStart and pubEnd into destInfo from the metadata strings, converted by
	 * MetadataImpl to milliseconds. A failing evaluation leaves that field as it was, and values
	 * of 0 are not logged.
	 */
	void matchStartEnd(Node contextNode, PubContext.DestInfo destInfo) {
		if (this.getMetadataPubStartXPath() == null && this.getMetadataPubEndXPath() == null)
			return;
		SimpleDateFormat df = null;
		if (this.getMetadataPubStartXPath() != null) {
			try {
				String s = this.getMetadataPubStartXPath().stringValueOf(contextNode).trim();
				destInfo.pubStart = com.evmefen.eom.metadata.MetadataImpl.getMetadataDateTimeMillis(s);
				if (destInfo.pubStart != 0) {
					log.debug("pubStart: " + s);
				}
			} catch (Exception ex) {
			}
		}
		if (this.getMetadataPubEndXPath() != null) {
			try {
				String s = this.getMetadataPubEndXPath().stringValueOf(contextNode).trim();
				destInfo.pubEnd = MetadataImpl.getMetadataDateTimeMillis(s);
				if (destInfo.pubEnd != 0) {
					log.debug("pubEnd: " + s);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Queues one transfer. Path targets get a job on every task of the main chain, so every
	 * configured target receives the file; URL targets get a job on one task for their own root.
	 */
	public void queueFileTransfer(ProxyFileTransfer ft) {
		if (ftpTask == null) {
			synchronized (this) {
				// Checked again inside the lock, so concurrent first calls build only one chain of
				// tasks and threads.
				if (ftpTask == null) {
					int j = 0;
					FtpParams p = this.ftpParams;
					FtpTask tasks = null;
					while (p != null) {
						tasks = new FtpTask(j++, p, this, tasks);
						p = p.next;
					}
					if (tasks != null) {
						// Tasks are created head-first, so the chain comes out reversed; reversing
						// it again puts ids 0, 1, ... in the same order as the FtpParams chain.
						tasks = tasks.reverse(null);
					}
					ftpTask = tasks;
				}
			}
		}
		// Each job calls acquire on the same proxy, so a proxy queued on N tasks is acquired N
		// times.
		if (ft.isPath) {
			for (FtpTask t = ftpTask; t != null; t = t.next) {
				t.add(new AsyncFtpJob(ft, t));
			}
		} else {
			// The target is split into a root and an escaped path, and ft is changed in place into
			// a path target, as AsyncFtpJob requires.
			URI uri = new URI(ft.targetUrl);
			String path = uri.getPathEscaped();
			uri.setPath(null);
			ft.targetUrl = path;
			ft.isPath = true;
			String ftroot = uri.toString();
			synchronized (this) {
				FtpTask t = null;
				if (explictFtpTask != null) {
					t = explictFtpTask.find(ftroot);
				}
				if (t == null) {
					FtpParams p = new FtpParams(ftroot, this.config);
					// The new id is the count of all tasks plus 100: with 2 main tasks and 1 URL
					// task, the next URL task gets 103.
					t = explictFtpTask = new FtpTask(
							FtpTask.countTasks(ftpTask) + FtpTask.countTasks(explictFtpTask) + 100, p, this, explictFtpTask);
				}
				t.add(new AsyncFtpJob(ft, t));
			}
		}
	}

	/**
	 * The cache is set up on a separate thread, so cache stays null, and isTransformCacheEnabled
	 * false, until that thread finishes.
	 */
	void openCache(CacheMngr cm) {
		if (useTransformCache) {
			if (cache == null) {
				new Thread(new CacheInit(cm)).start();
			}
		}
	}

	/**
	 * Clears the cache's memory and drops it, inside the same lock that CacheInit uses.
	 */
	void closeCache() {
		synchronized (this) {
			if (cache != null) {
				cache.clearMemory();
				cache = null;
			}
		}
	}

	void enableCache(boolean tv) {
		if (cache != null) {
			cache.enable(tv);
		}
	}

	void enableXslCache(boolean tv) {
		if (xslProcessorFactory != null) {
			xslProcessorFactory.enableCache(tv);
		}
	}

	long[] getCacheInfo() {
		if (cache != null) {
			return cache.getInfo();
		}
		return null;
	}

	/**
	 * Sets up the cache named after this destination, under the destination's lock, so repeated
	 * openCache calls set it up only once.
	 */
	private class CacheInit implements Runnable {
		CacheMngr cm;

		CacheInit(CacheMngr cm) {
			this.cm = cm;
		}

		@Override
		public void run() {
			// Any cache the manager already holds for this name first has its memory cleared, then
			// the second get supplies the cache that is used.
			synchronized (Destination.this) {
				if (cache != null)
					return;
				Cache c = cm.get(Destination.this.name, false);
				if (c != null)
					c.clearMemory();
				cache = cm.get(Destination.this.name, true);
			}
			// Limits and init run outside the lock, so other threads may see cache set before init
			// has finished.
			cache.setMaxFiles(cacheMaxFiles);
			cache.setMaxSize(cacheMaxSize);
			cache.init();
		}
	}

	/**
	 * True only after the CacheInit thread has set cache.
	 */
	public boolean isTransformCacheEnabled() {
		return useTransformCache && cache != null;
	}

	public boolean isXslCacheEnabled() {
		return this.useXslCache;
	}

	public Cache getCache() {
		return cache;
	}

	public XslProcessorFactory getXslProcessorFactory() {
		return xslProcessorFactory;
	}

	public String getXslProcessor() {
		return xslProcessor;
	}

	public PubChannel[] getPubChannels() {
		return pubChannels;
	}

	
	/**
	 * Each call replaces the factory, dropping its stylesheet cache; processors already handed out
	 * keep working. The cache is on only when useXslCache and enableCache are both true.
	 */
	public void openXslFactory(boolean enableCache) {
		if (xslProcessor == null || xslProcessor.equalsIgnoreCase("xt")) {
			// transformar xslt con XT transformer
			xslProcessorFactory = new XslProcessorFactoryXt(this, useXslCache && enableCache);
		} else {
			xslProcessorFactory = new XslProcessorFactoryXalan(this, useXslCache && enableCache, xslProcessor);
		}
	}

	/**
	 * Keeps a factory in place, but one with caching turned off.
	 */
	public void closeXslFactory() {
		openXslFactory(false);
	}

	public void clearXslCache(boolean enableCache) {
		openXslFactory(enableCache);
	}

	public EndEmbargoAlert getEndEmbargoAlert() {
		return this.endEmbargoAlert;
	}

	/**
	 * Wraps a TransformerHandler fed by a SAX reader, with one Templates so the handler can be
	 * replaced in reset.
	 */
	public static class XslProcessorXalan implements XslProcessor {
		private TransformerHandler transformerHandler;
		private Transformer transformer;
		private XMLReader reader;
		private Destination dest;
		Templates templates;

		public XslProcessorXalan(
				TransformerHandler transformerHandler,
				Templates templates,
				XMLReader reader,
				Destination dest)
				throws Exception {
			this.transformerHandler = transformerHandler;
			this.templates = templates;
			this.transformer = transformerHandler.getTransformer();
			this.dest = dest;
			// The cache-hit path passes no reader, so a new Xerces reader is made here, with the
			// destination as entity resolver and error handler.
			if (reader == null) {
				reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
				reader.setEntityResolver(dest);
				reader.setErrorHandler(dest);
			}
			this.reader = reader;
			reader.setContentHandler(transformerHandler);
			// The handler is also registered as lexical handler, so comments and CDATA events
			// reach the transformer.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", transformerHandler);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}

		/**
		 * Points the existing reader and lexical handler at the new handler.
		 */
		public void reset(TransformerHandler transformerHandler) throws Exception {
			this.transformerHandler = transformerHandler;
			this.transformer = transformerHandler.getTransformer();
			reader.setContentHandler(transformerHandler);
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", transformerHandler);
		}

		@Override
		public void setParameter(String name, Object obj) {
			transformer.setParameter(name, obj);
		}

		@Override
		public String getOutputEncoding() {
			if (transformer != null) {
				return transformer.getOutputProperty("encoding");
			} else {
				return null;
			}
		}

		/**
		 * Each call sets a new result stream on the handler, and parsing the bytes drives the
		 * transform; an empty output returns null.
		 */
		@Override
		public byte[] transform(byte buf[], String baseURI, String encoding) throws Exception {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The result must be set before parse, because the handler writes while the SAX events
			// arrive.
			transformerHandler.setResult(new StreamResult(os));
			org.xml.sax.InputSource is = new org.xml.sax.InputSource(new ByteArrayInputStream(buf));
			is.setSystemId(baseURI);
			reader.parse(is);
			if (os.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("no output from xsl xform ");
				}
				return null;
			}
			return os.toByteArray();
		}

		/**
		 * Transforms the DOM through the Transformer directly, bypassing the reader; an empty
		 * output also gives null here.
		 */
		@Override
		public byte[] transform(org.w3c.dom.Document doc, String baseURI, String outputEncoding) throws Exception {
			ByteArrayOutputStream os;
			transformer.transform(new javax.xml.transform.dom.DOMSource(doc, baseURI),
					new javax.xml.transform.stream.StreamResult(os = new ByteArrayOutputStream()));
			if (os.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("no output from xsl xform ");
				}
				return null;
			}
			return os.toByteArray();
		}
	}

	/**
	 * Wraps an XT processor; it reports no output encoding, and DOM input is serialized to bytes
	 * and parsed again.
	 */
	public static class XslProcessorXt implements XslProcessor {
		private XSLProcessor xslProcessor;

		public XslProcessorXt(XSLProcessor xslProcessor) {
			this.xslProcessor = xslProcessor;
		}

		@Override
		public void setParameter(String name, Object obj) {
			xslProcessor.setParameter(name, obj);
		}

		@Override
		public String getOutputEncoding() {
			return null;
		}

		@Override
		public byte[] transform(byte buf[], String baseURI, String encoding) throws Exception {
			// A new output handler is made on each call, writing into this call's byte stream in
			// the requested encoding.
			OutputMethodHandlerImpl outputMethodHandler = new OutputMethodHandlerImpl(xslProcessor);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StreamDestination dest = new StreamDestination(os, encoding);
			outputMethodHandler.setDestination(dest);
			xslProcessor.setOutputMethodHandler(outputMethodHandler);
			org.xml.sax.InputSource is = new org.xml.sax.InputSource(new ByteArrayInputStream(buf));
			is.setSystemId(baseURI);
			xslProcessor.parse(is);
			if (os.size() == 0) {
					if (log.isDebugEnabled()) {
						log.debug("no output from xsl xform ");
					}
					return null;
			}
			return os.toByteArray();
		}

		/**
		 * Sends all output to the one stream it was built with.
		 */
		public class StreamDestination extends com.jclark.xsl.sax.GenericDestination {
			private final java.io.OutputStream outputStream;

			public StreamDestination(java.io.OutputStream outputStream, String encoding) {
				this.outputStream = outputStream;
				setEncoding(encoding);
			}

			/**
			 * The content type and encoding arguments are ignored; the same stream is always
			 * returned.
			 */
			public java.io.OutputStream getOutputStream(String contentType, String encoding) {
				return outputStream;
			}
		}

		@Override
		public byte[] transform(org.w3c.dom.Document doc, String baseURI, String outputEncoding) throws Exception {
			// The document is serialized with Xml.toByteArray and then passed to the byte
			// transform.
			return transform(Xml.toByteArray(doc, null, false), baseURI, outputEncoding);
		}
	}

	// implementar org.xml.sax.EntityResolver
	@Override
	public org.xml.sax.InputSource resolveEntity(String publicId, String systemId)
			throws org.xml.sax.SAXException, java.io.IOException {
		// Every external entity, DTDs included, resolves to empty input with its system id kept,
		// so the parsers and stylesheet loaders that use this resolver never read external files
		// or URLs.
		if (log.isDebugEnabled()) {
			log.debug("resolve: " + systemId);
		}
		org.xml.sax.InputSource is = new org.xml.sax.InputSource(new ByteArrayInputStream(new byte[0]));
		is.setSystemId(systemId);
		return is;
	}

	// implementar org.xml.sax.ErrorHandler
	@Override
	public void warning(org.xml.sax.SAXParseException ex) throws org.xml.sax.SAXException {
		// Warnings are logged only at debug level.
		if (log.isDebugEnabled()) {
			log.debug("SAXParse warning:" + ex.getMessage());
		}
	}

	@Override
	public void error(org.xml.sax.SAXParseException ex) throws org.xml.sax.SAXException {
		// Recoverable errors are logged, and parsing continues.
		log.error("SAXParse error: " + ex.getMessage());
	}

	@Override
	public void fatalError(org.xml.sax.SAXParseException ex) throws org.xml.sax.SAXException {
		// Fatal errors are rethrown, which ends the parse or transform that hit them.
		log.error("SAXParse fatal error: " + ex.getMessage());
		throw ex;
	}

	/**
	 * Publishes the object through WebPubImpl, using a pooled helper session for the PubContext's
	 * user. Errors are flattened into text and queued on pubc instead of being thrown, and the
	 * helper is released in every case.
	 */
	void webPub(CurrentObject currObj, PubContext pubc) throws Exception {
		user = pubc.eomDb.getUserName();
		EomDbHelper tdbh = null;
		// The helper comes from the shared session pool, so the finally block must return it even
		// after an error.
		EomDbHelper dbh = (EomDbHelperImpl) config.getSessionPool().acquireEomDbHelperSetUser(user);
		try {
			Session clonedSession = dbh.getSession();
			EomDb.setClientInfo(clonedSession, "", "webPub-dbcopy");
			WebObject wo = dbh.getWebObjectByLoid(currObj.eomDbObject.getLoid());
			dbh.setWebTypes(pubc.config.getWebTypes(webTypesDbPath, pubc.eomDb));
			// The WebPubImpl is created once, inside a double-checked lock on this destination.
			if (webPubImpl == null && webPubCopyConfig != null) {
				synchronized (this) {
					if (webPubImpl == null)
						webPubImpl = new WebPubImpl(pubc.sconf, webPubCopyConfig, pubc.config.getWebTypes(webTypesDbPath, pubc.eomDb));
				}
			}
			String[] info = webPubImpl.pub(dbh, wo);
			if (info != null)
				pubc.queueInfo(info);
		} catch (Exception ex) {
			// Builds one line per cause, starting from the outer exception.
			StringBuffer sb = new StringBuffer();
			Throwable t = ex;
			int j = 1;
			do {
				// Only the exact class Exception shows just its message; subclasses use toString,
				// which includes their class name.
				if(t.getClass() == Class.forName("java.lang.Exception"))
					sb.append(t.getMessage());
				else
					sb.append(t.toString());
				
				sb.append("\r\n");
			} while (
					(t = t.getCause()) != null);
			// The error goes to the PubContext rather than up the stack, so the caller continues
			// with other work.
			pubc.queueError(sb.toString());
			log.error("webPub error: " + sb);
		} finally {
			config.getSessionPool().releaseEomDbHelper(dbh);
		}
	}

	/**
	 * Returns the ContentFormat configured for the object's type or for a type it derives from, or
	 * null when there is none.
	 */
	ContentFormat getContentFormat(CurrentObject currObj, PubContext pubc) throws PermissionDenied, RepositoryError,
			ObjectNotFound {
		// With no formats and no map, there is nothing to look up.
		if (contentFormats == null && typeToContentFormatMap == null)
			return null;
		// In copy-publish mode, content formats are never used.
		if (webPubCopyConfig != null)
			return null;
		// The map is built once with the first caller's repository connection; derivedTypesMap is
		// reset just before unfolding.
		if (typeToContentFormatMap == null) {
			synchronized (this) {
				if (typeToContentFormatMap == null) {
					Map m = new HashMap();
					derivedTypesMap = new HashMap();
					unfoldDerivedTypes(contentFormats, m, pubc.eomDb);
					typeToContentFormatMap = m;
				}
			}
		}
		// A type missing from the map gives null.
		ContentFormat cf = (ContentFormat) typeToContentFormatMap.get(currObj.eomDbObject.getInfo().type);
		return cf;
	}

	/**
	 * Loaded once, on the first successful call, with that call's repository connection.
	 */
	public com.evmefen.css.PageAccessories getPageAccessories(EomDb db) throws Exception {
		// Stays null when pageAccessories is not configured; an exception from load leaves pgacc
		// null, so the next call tries again.
		if (pgacc == null && pageAccessories != null) {
			synchronized (this) {
				if (pgacc == null) {
					PageAccessoriesImpl pa = new PageAccessoriesImpl();
					log.debug("loading page accessories: " + pageAccessories);
					pa.load(pageAccessories, db);
					pgacc = pa;
				}
			}
		}
		return pgacc;
	}

	/**
	 * Uses only the head of the chain, which is the target that checkValues built from the flat
	 * fields when those were set.
	 */
	public String resolveFileTransferUrl(String destinationPath) {
		if (ftpParams != null) {
			return ftpParams.resolveFileTransferUrl(destinationPath);
		} else {
			return destinationPath;
		}
	}

	/**
	 * Chooses the transfer for one output: a zip entry when the PubContext has a zip for this
	 * destination, otherwise a queued proxy or a direct transfer; an empty path, or a map with
	 * nullFileTransfer, gives a NullFileTransfer.
	 */
	public FileTransfer createFileTransfer(String destPath, boolean isPath, CurrentObject currObj, PubContext pubc) {
		FileTransfer ft = null;
		ZipOutputStreamWrapper zw;
		// The zip branch applies only to path targets and ignores reason and ignoreDelete.
		if (isPath && pubc != null && (zw = pubc.getZip(this)) != null) {
			if (destPath.length() > 0
					&& (currObj == null || currObj.pathMap == null || !currObj.pathMap.nullFileTransfer)) {
				if (Log.log.isDebugEnabled()) {
					Log.log.debug("@============= zip path: " + destPath);
				}
				ft = new ZipFileTransfer(destPath, zw);
			} else {
				ft = new NullFileTransfer();
				if (Log.log.isDebugEnabled()) {
					Log.log.debug("null file transfer");
				}
			}
		} else {
			if (Log.log.isDebugEnabled()) {
				Log.log.debug("@============= ft for path: " + destPath);
			}
			// reason 1 means an update, and it is also the default without a PubContext; any other
			// reason means a delete, unless ignoreDelete is set.
			short reason;
			if (pubc != null) {
				reason = pubc.reason;
			} else {
				reason = 1;
			}
			// When ignoreDelete is set, a non-update reason yields a transfer that is neither an
			// update nor a delete.
			boolean deleteObject = reason != 1 && !ignoreDelete;
			if (destPath.length() > 0
					&& (currObj == null || currObj.pathMap == null || !currObj.pathMap.nullFileTransfer)) {
				// The proxy keeps the unresolved path; queueFileTransfer later resolves it per
				// task, so each target's root applies.
				if (this.fileTransferAsync) {
					ft = new ProxyFileTransfer(isPath,
							destPath,
							reason == 1,
							deleteObject,
							pubc);
				} else {
					// Direct transfers resolve path targets against the head params only; URL
					// targets are used as given.
					ft = FileTransferMethod.createFileTransfer(
							isPath ? resolveFileTransferUrl(destPath) : destPath,
							reason == 1,
							deleteObject,
							ftpParams);
				}
			} else {
				ft = new NullFileTransfer();
				if (Log.log.isDebugEnabled()) {
					Log.log.debug("null file transfer");
				}
			}
		}
		return ft;
	}

	/**
	 * Returns null when no named transfers are configured.
	 */
	public FileTransfer getNamedFileTransfer(String fileTransferName) {
		if (ftpNameMap != null) {
			return FileTransferMethod.createFileTransfer(ftpNameMap.get(fileTransferName));
		}
		return null;
	}
}
