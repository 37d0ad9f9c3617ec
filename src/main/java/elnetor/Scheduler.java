/*
 * Runs one dispatcher thread that keeps scheduled jobs in a priority queue ordered by due instant,
 * hands each due job to a fixed-size thread pool, and stores pending jobs as XML in a jobs file.
 * Jobs come in through addJob, or through the SAX Deserialiser when the constructor calls
 * loadJobs; each one goes into the jobs list, the id map and the queue, and publish jobs marked
 * automatic are also chained per path in automaticJobs. The callbacks running, terminated, error,
 * timeout and noRepository change a job's status and set needsSave. A SaverJob, queued again every
 * 15 seconds, makes the dispatcher write the file when needsSave is set and drop terminated jobs.
 * Shared state is guarded by the Scheduler's own monitor, which run holds except while it waits.
 */
package elnetor;

import EOM.ObjectItem;
import EOM.Session;
import EOM.SessionHelper;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.SessionPool;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import web.ContextData;

public class Scheduler extends Thread {
	/**
	 * One year in milliseconds: 365 * 24 * 3600 * 1000 = 31,536,000,000. The leading long literal
	 * keeps the product from overflowing int. addJob pulls any later instant back to now plus this
	 * value.
	 */
	static final long MAX_SCHEDULE_INTERVAL = 1L * 365 * 24 * 3600 * 1000;
	private static final Logger log = Logger.getLogger(Scheduler.class);
	private static final String DATE_FORMAT_ISO_8601 = "yyyy-MM-dd HH:mm:ss";
	private static final String JOBS_FILENAME = "/WEB-INF/scheduled-jobs.xml";
	/**
	 * Three minutes, that is 3 * 60 * 1000 = 180,000 ms.
	 */
	private static final long JOB_TIMEOUT = 3 * 60 * 1000;
	private static final String JOB_EXECUTOR_NAME_PREFIX = "JobExecutor-";
	/**
	 * Holds the last id handed out. The create methods increment it before use, and the
	 * Deserialiser sets it to the highest loaded id, so new jobs never reuse a loaded id.
	 */
	private AtomicInteger currjobid = new AtomicInteger();

	PublishServletBase servlet;
	private ThreadPoolExecutor tpexecutor;
	private PriorityQueue<ScheduledJob> priorityQueue;
	/**
	 * Maps id to job for lookup. removeJob deletes entries at once, while jobs keeps terminated
	 * jobs until the next saveJobs.
	 */
	private Map<Integer, ScheduledJob> jobsMap = new HashMap<Integer, ScheduledJob>();
	private List<ScheduledJob> jobs = new ArrayList<ScheduledJob>();
	/**
	 * Maps a path to the head of a linked chain of AutomaticEntry nodes. New entries are put at
	 * the front, so the chain runs newest first.
	 */
	HashMap automaticJobs = new HashMap();
	private File jobsFile;
	JobsComparator jobsComparator;
	boolean needsSave; // true if the jobs list changed since the last save
	/**
	 * removeScheduledJob compares the ts sent by the HTML remove form with this value. A form
	 * rendered before this scheduler was constructed is therefore rejected with code 2 and can't
	 * remove a job that now has the same id.
	 */
	private long startts; // timestamp to identify this scheduler
	private int jobsTimeoutCount;

	public ScheduledJob getJob(int id) {
		return jobsMap.get(id);
	}

	public Scheduler(PublishServletBase servlet, Config config) {
		setName("Scheduler");
		this.servlet = servlet;

		jobsComparator = new JobsComparator();
		priorityQueue = new PriorityQueue<ScheduledJob>(100, jobsComparator);

		// Core size and maximum size are equal and the work queue is unbounded, so at most
		// maxConcurrentJobs jobs run at once and the rest wait in line. allowCoreThreadTimeOut
		// lets idle threads end after 300 seconds.
		tpexecutor = new ThreadPoolExecutor(config.maxConcurrentJobs, config.maxConcurrentJobs, 300, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		tpexecutor.allowCoreThreadTimeOut(true);
		tpexecutor.setThreadFactory(new ThreadFactory() {

			int count;

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setName("Sched-thread-" + count++);
				// Daemon threads don't keep the JVM alive after the web application stops.
				thread.setDaemon(true);
				return thread;
			}
		});

		// An explicit config path wins. Otherwise the path is resolved inside the web application,
		// and getRealPath can return null; jobsFile then stays null and loadJobs reads nothing.
		String jobsFilePath;
		if (config.jobsFilePath != null) {
			jobsFilePath = config.jobsFilePath;
		} else {
			jobsFilePath = servlet.getServletContext().getRealPath(JOBS_FILENAME);
		}
		if (jobsFilePath != null) {
			log.info("jobs file path: " + jobsFilePath);
			jobsFile = new File(jobsFilePath);
		}
		startts = System.currentTimeMillis();
		// The SaverJob is queued after loadJobs, so the queue is never empty from here on and the
		// first pass of run goes straight to checking the head.
		loadJobs();
		// keep calling saveJobs every 15 seconds to write the jobs to disk
		// when the list has changed; terminated jobs are dropped on save
		priorityQueue.add(new SaverJob(System.currentTimeMillis() + 15000L));
	}

	@Override
	public void run() {
		setName("Scheduler");
		log.debug("scheduler start");

		// Zero means "don't wait" on a pass with a non-empty queue. When the queue is empty,
		// wait(0) blocks until a notify from addJob or noRepository.
		long waitMillis = 0;
		// The monitor is held for the whole loop. wait releases it, and that is the only time
		// addJob and the callbacks can get in.
		synchronized (this) {
			while (true)
				try {
					// exit when adapter servlet is destroyed
					if (servlet == null)
						break;

					// If waitMillis is zero, it means that a job has just been
					// dispatched, and we don't want to wait, just check whether
					// another job is due now. With an empty queue, wait until
					// a job is added.
					if (waitMillis != 0 || priorityQueue.peek() == null) {
						try {
							wait(waitMillis);
						} catch (Exception ex) {
							log.error("scheduler wait interrupted: " + ex.toString());
						}
					}

					// after wait
					if (servlet == null)
						break;

					ScheduledJob job = priorityQueue.peek();
					// A job due in under 10 ms is run now. For example, instant = now + 5 runs at
					// once, and overdue jobs give negative values and also run; instant = now +
					// 500 leaves waitMillis at 500 for the next wait.
					if (job == null || (waitMillis = job.instant - System.currentTimeMillis()) >= 10) {
						// nothing due yet: wait until the next job's instant
						continue;
					}

					// a job is due now, activate it
					waitMillis = 0L;
					// poll returns the same head that peek just checked, because the monitor has
					// been held since then.
					job = priorityQueue.poll();

					// The SaverJob is never handed to the pool. Saving runs here on the dispatcher
					// thread under the monitor, and the job is queued again 15 seconds later.
					if (job instanceof SaverJob) {
						if (needsSave)
							saveJobs();
						job.instant = System.currentTimeMillis() + 15000L;
						priorityQueue.add(job);
					} else
						tpexecutor.submit(job);
				} catch (Exception ex) {
					log.error("scheduler: ", ex);
				}
		}

		// After the loop, gives running jobs up to 2 seconds to finish, then saves once more if
		// changes are still unsaved.
		tpexecutor.shutdown();
		try {
			tpexecutor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			log.debug("scheduler ending: " + ex);
		}

		if (needsSave)
			synchronized (this) {
				saveJobs();
			}
		log.debug("scheduler end");
	}

	/**
	 * The new job only has an id. It isn't registered anywhere until it is passed to addJob.
	 */
	PublishJob createPublishJob() {
		return new PublishJob(currjobid.incrementAndGet(), this);
	}

	EndEmbargoAlertJob createEndEmbargoAlertJob() {
		return new EndEmbargoAlertJob(currjobid.incrementAndGet(), this);
	}

	/**
	 * Reads the whole file into a buffer sized by its length, and the Deserialiser fills jobs,
	 * jobsMap, the queue and automaticJobs. A missing or empty file leaves everything empty.
	 * Errors are logged rather than thrown, so construction carries on.
	 */
	void loadJobs() {
		try {
			synchronized (this) {
				byte buf[];
				int len;
				if (jobsFile != null && jobsFile.exists()) {
					len = (int) jobsFile.length();
					if (len > 0) {
						FileInputStream is = new FileInputStream(jobsFile);
						buf = new byte[len];
						is.read(buf);
						is.close();
						if (buf.length > 0) {
							if (log.isDebugEnabled())
								log.debug("scheduler: loading jobs");

							new Deserialiser(buf);
							// Loading can call removeJob through updateAutomaticJobs and set
							// needsSave, so the flag is cleared once loading is done.
							needsSave = false;
							logJobs();
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("scheduler: loading jobs: " + ex);
		}
	}

	/**
	 * Tries the job again 10 seconds later: called at T, it becomes due at T + 10,000 ms. The job
	 * is still in jobs and jobsMap, so it only goes back into the queue with status null, and
	 * notify wakes the dispatcher.
	 */
	void noRepository(final ScheduledJob job) {
		log.debug("job rescheduled");
		synchronized (this) {
			// job still present in jobs, reschedule
			job.status = null;
			job.instant = System.currentTimeMillis() + (10 * 1000);
			priorityQueue.add(job);
			notify();
		}
	}

	/**
	 * The timed-out job is marked terminated, so the next saveJobs leaves it out of the file and
	 * drops it from jobs.
	 */
	void timeout(ScheduledJob job) {
		synchronized (this) {
			job.status = ScheduledJob.Status.ST_TERMINATED;
			needsSave = true;
			jobsTimeoutCount++;
		}
		log.warn("job timeout, thread: " + getName());
	}

	void terminated(ScheduledJob job) {
		synchronized (this) {
			job.status = ScheduledJob.Status.ST_TERMINATED;
			needsSave = true;
		}
	}

	void error(ScheduledJob job) {
		synchronized (this) {
			job.status = ScheduledJob.Status.ST_TERMINATED;
			needsSave = true;
		}
	}

	void running(ScheduledJob job) {
		// no need to synchronize changes to ST_RUNNING
		job.status = ScheduledJob.Status.ST_RUNNING;
	}

	/**
	 * Example of the clamp: a job set two years ahead becomes due at now + 31,536,000,000 ms.
	 * updateAutomaticJobs runs first, so a matching older automatic job is removed before the new
	 * one is added. notify wakes the dispatcher so it works out its wait again if this job is due
	 * sooner.
	 */
	void addJob(ScheduledJob job) {
		long currts = System.currentTimeMillis();
		// clamp to the maximum schedule interval
		if (job.instant > currts + MAX_SCHEDULE_INTERVAL)
			job.instant = currts + MAX_SCHEDULE_INTERVAL;

		synchronized (this) {
			updateAutomaticJobs(job);
			job.status = null;
			jobs.add(job);
			jobsMap.put(job.id, job);
			needsSave = true;
			priorityQueue.add(job);
			notify();
		}
	}

	/**
	 * Callers hold the monitor. The job stays in jobs and priorityQueue; only its status and its
	 * jobsMap entry change, and saveJobs drops it from jobs later. Returns true, and marks a save
	 * as needed, only when the job was not already terminated.
	 */
	private boolean removeJob(ScheduledJob job) {
		ScheduledJob.Status oldStatus = job.status;
		job.status = ScheduledJob.Status.ST_TERMINATED;
		jobsMap.remove(job.id);
		needsSave = needsSave || oldStatus != ScheduledJob.Status.ST_TERMINATED;

		// remove attached endEmbargoAlert if present
		if (job instanceof PublishJob) {
			PublishJob publishJob = (PublishJob) job;
			// Clears the link before the recursive call, and also takes a linked end-embargo alert
			// job out of jobsMap and terminates it.
			if (publishJob.endEmbargoAlertJobId != 0) {
				ScheduledJob alertJob = jobsMap.remove(publishJob.endEmbargoAlertJobId);
				publishJob.endEmbargoAlertJobId = 0;
				if (alertJob != null)
					removeJob(alertJob);
			}
		}
		return (oldStatus != ScheduledJob.Status.ST_TERMINATED);
	}

	/**
	 * The alert instant is the publish instant minus the advance interval. For example, publish at
	 * now + 3,600,000 with an advance of 600,000 gives an alert at now + 3,000,000. No alert is
	 * made when the advance is zero or less, or when it would fall at or before currts. With
	 * immediate set, the alert is due at currts.
	 */
	void addEndEmbargoAlertJob(PublishJob job, Destination destination, long currts, Document userMetadata) {
		EndEmbargoAlert endEmbargoAlert;
		if ((endEmbargoAlert = destination.getEndEmbargoAlert()) != null) {
			long advanceInterval = endEmbargoAlert.getAdvanceInterval(userMetadata);
			long instant = job.instant - advanceInterval;
			if (advanceInterval > 0 && (instant) > currts) {

				EndEmbargoAlertJob endEmbargoAlertJob = this.createEndEmbargoAlertJob();

				endEmbargoAlertJob.publishJobId = job.id;

				job.endEmbargoAlertJobId = endEmbargoAlertJob.id;

				endEmbargoAlertJob.instant = (endEmbargoAlert.immediate? currts : instant);

				addJob(endEmbargoAlertJob);
			}
		}

	}

	/**
	 * Callers hold the monitor. For an automatic publish job, unlinks from its path's chain every
	 * entry with the same start flag and an equal destination (two nulls count as equal). It
	 * removes those entries' jobs unless they are running; running jobs are only unlinked, and
	 * errors from removeJob are swallowed. Then it puts the new job at the front of the chain.
	 */
	private void updateAutomaticJobs(ScheduledJob scheduled) {
		if (!(scheduled instanceof PublishJob))
			return;

		PublishJob job = (PublishJob) scheduled;

		if (log.isDebugEnabled())
			log.debug("scheduler: queued publication: " + job.path + " (reason: " + (job.start ? "update" : "delete") + ") at: " + formatMillisISO8601(scheduled.instant));

		if (job.automatic) {
			// remove existing matching entry if present
			AutomaticEntry entry = (AutomaticEntry) automaticJobs.get(job.path);
			// oldfirst is the head before the walk, and first is the first entry that survives.
			// When the head is unlinked, prev is still null, so the map head is replaced with
			// first; if nothing survives, the path is removed.
			AutomaticEntry oldfirst = entry, first = null, prev = null;
			while (entry != null) {
				if (entry.job.start == job.start && (entry.job.destination == job.destination || entry.job.destination != null && job.destination != null && entry.job.destination.equals(job.destination))) {
					AutomaticEntry nextEntry = entry.next;
					if (prev != null)
						prev.next = nextEntry;

					entry.next = null;

					try {
						if (entry.job != null && entry.job.status != ScheduledJob.Status.ST_RUNNING)
							removeJob(entry.job);
					} catch (Exception ex) {
					}

					entry = nextEntry;
				} else {
					if (first == null)
						first = entry;

					prev = entry;
					entry = entry.next;
				}
			}

			if (first != null && first != oldfirst) { // move to first
				automaticJobs.put(job.path, first);
			} else if (first == null) { // remove entry
				automaticJobs.remove(job.path);
			}

			// add the new entry
			automaticJobs.put(job.path, new AutomaticEntry(job, (AutomaticEntry) automaticJobs.get(job.path)));
		}
	}

	/**
	 * A null destinationName matches every entry, and an entry with a null destination matches any
	 * name. Matched entries are unlinked and their jobs removed unless running, and the head is
	 * fixed up the same way as in updateAutomaticJobs.
	 */
	public void removeAutomaticJobsForPath(String path, String destinationName) {
		synchronized (this) {
			// remove existing matching entry if present
			AutomaticEntry entry = (AutomaticEntry) automaticJobs.get(path);
			AutomaticEntry oldfirst = entry, first = null, prev = null;
			while (entry != null) {
				if (destinationName != null && entry.job.destination != null && !entry.job.destination.equals(destinationName)) {
					if (first == null)
						first = entry;

					prev = entry;
					entry = entry.next;
				} else {
					AutomaticEntry nextEntry = entry.next;
					if (prev != null)
						prev.next = nextEntry;

					entry.next = null;

					try {
						if (entry.job != null && entry.job.status != ScheduledJob.Status.ST_RUNNING)
							removeJob(entry.job);
					} catch (Exception ex) {
					}

					entry = nextEntry;
				}
			}

			if (first != null && first != oldfirst) { // move to first
				automaticJobs.put(path, first);
			} else if (first == null) { // remove entry
				automaticJobs.remove(path);
			}
		}
	}

	/*
	 * Returns true if the first automatic start job for the path and the
	 * destination specified is scheduled in the future.
	 */
	public boolean isDelayed(String path, String destinationName) {
		// Because chains run newest first, only the most recently added matching start entry
		// decides the result. A path with no matching start entry gives false.
		synchronized (this) {
			AutomaticEntry entry = (AutomaticEntry) automaticJobs.get(path);
		
			while (entry != null) {
				if (destinationName != null && entry.job.destination != null && !entry.job.destination.equals(destinationName)) {
					;
				} else {
					if(entry.job.start) {
						return (entry.job.instant > System.currentTimeMillis());
					}
				}
				entry = entry.next;
			}
		}
		return false;
	}

	void logJobs() {
		if (log.isDebugEnabled()) {
			int count = 0;
			for (ScheduledJob scheduledJob : jobs) {
				if (scheduledJob.status != ScheduledJob.Status.ST_TERMINATED)
					count++;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("scheduled jobs: ");
			sb.append(count);
			log.debug(sb.toString());
		}
	}

	/**
	 * Works in two locked phases with the repository query between them, so the remote call
	 * doesn't hold the scheduler monitor. The loids array runs in step with jobs by index. A live
	 * publish job whose path is three dot-separated digit groups contributes its decoded loid, and
	 * every other slot gets an empty array.
	 */
	void showJobs(PrintWriter w, String req) {
		byte loids[][] = null;
		synchronized (this) {
			if (jobs.size() > 0) {
				loids = new byte[jobs.size()][];
				Pattern p = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
				for (int j = 0; j < jobs.size(); j++) {
					ScheduledJob scheduledJob = jobs.get(j);
					if (scheduledJob.status != ScheduledJob.Status.ST_TERMINATED && scheduledJob instanceof PublishJob) {
						PublishJob job = (PublishJob) scheduledJob;
						byte[] loid;
						if (p.matcher(job.path).matches()) {
							if ((loid = EomDb.deserialiseLoid(job.path)) != null) {
								loids[j] = loid;
								continue;
							}
						}
					}
					loids[j] = new byte[0];
				}
			}
		}
		// With no jobs at all, loids stays null and nothing is written, not even the "No scheduled
		// publications" line.
		if (loids != null) {
			Map<String, ObjectItem> map = new HashMap<String, ObjectItem>();
			SessionPool pool = this.servlet.getConfig().getSessionPool();
			if (pool != null) {

				EomDbHelper dbh = pool.acquireEomDbHelper();

				try {
					EomDb db = dbh.getEomDb();
					ObjectItem[] items = db.getRepositoryAdmin().get_objects_with_loids(loids);
					if (items != null)
						for (ObjectItem item : items) {
							if (item != null && item.reference != null) {
								String loid = EomDb.serialiseLoid(item.info.pstate.loid);
								// Items are keyed by their serialised loid, so the
								// map.get(job.path) below finds a name only for jobs whose path is
								// in that form.
								map.put(loid, item);
							}
						}
				} catch (Exception ex) {
					log.error("get_objects_with_loids", ex);
				} finally {
					if (dbh != null)
						pool.releaseEomDbHelper(dbh);
				}
			}
			StringBuffer sb = new StringBuffer();
			// Rows are matched to repository items by path rather than by index, so changes to
			// jobs between the two locked sections can't misalign them.
			synchronized (this) {
				if (jobs.size() > 0) {
					sb.ensureCapacity(jobs.size() * 200);
					for (int j = 0; j < jobs.size(); j++) {
						ScheduledJob scheduledJob = jobs.get(j);
						if (scheduledJob.status != ScheduledJob.Status.ST_TERMINATED && scheduledJob instanceof PublishJob) {
							PublishJob job = (PublishJob) scheduledJob;
							sb.append("<tr>\n");
							sb.append("<td valign=top>&nbsp;" + formatMillisISO8601(scheduledJob.instant) + "&nbsp;</td>\n");
							sb.append("<td valign=top>&nbsp;" + escapeHtml(job.path) + "&nbsp;</td>\n");
							ObjectItem item = map.get(job.path);
							if (item != null) {
								sb.append("<td valign=top>&nbsp;" + escapeHtml(item.info.name) + "&nbsp;</td>\n");
							} else {
								sb.append("<td valign=top>&nbsp;&nbsp;</td>\n");
							}
							if (job.user != null) {
								sb.append("<td valign=top>&nbsp;" + escapeHtml(job.user) + "&nbsp;</td>\n");
							} else {
								sb.append("<td valign=top>&nbsp;&nbsp;</td>\n");
							}
							if (job.destination != null) {
								sb.append("<td valign=top>&nbsp;" + escapeHtml(job.destination) + "&nbsp;</td>\n");
							} else {
								sb.append("<td valign=top>&nbsp;&nbsp;</td>\n");
							}
							sb.append("<td valign=top>&nbsp;" + (job.start ? "start" : "end") + "&nbsp;</td>\n");
							// Each row's form sends op, ts (this scheduler's startts) and id,
							// which are the values removeScheduledJob checks.
							sb.append("<td valign=middle><form action='" + escapeHtml(req) + "' method='get'>");
							sb.append("<input type=hidden name=op value='removeScheduledJob'>");
							sb.append("<input type=hidden name='ts' value='");
							sb.append(startts);
							sb.append("'>");
							sb.append("<input type=hidden name='id' value='");
							sb.append(job.id);
							sb.append("'>");
							sb.append("<input type=submit value='Remove'></form>");
							sb.append("</td>");

							sb.append("</tr>\n");
						}
					}
				}
			}
			try {
				if (sb.length() > 0) {
					w.println("<table valign=top cellpadding=3 frame=box>");
					w.println("<tr>");
					w.println("<th>&nbsp;Scheduled time&nbsp;</th>");
					w.println("<th>&nbsp;Object loid/path&nbsp;</th>");
					w.println("<th>&nbsp;Object name&nbsp;</th>");
					w.println("<th>&nbsp;User&nbsp;</th>");
					w.println("<th>&nbsp;Destination&nbsp;</th>");
					w.println("<th>&nbsp;Start/End&nbsp;</th>");
					w.println("<th>&nbsp;Remove Job&nbsp;</th>");
					w.println("</tr>");
					w.println(sb.toString());
					w.println("</table>");
				} else {
					w.println("<p>No scheduled publications</p>");
				}
			} catch (Exception ex) {
				log.error(ex.toString());
			}
		}
	}

	// escapes text for HTML content and quoted attribute values
	static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Makes a new SimpleDateFormat on each call and uses the default time zone. In UTC, 0 gives
	 * "1970-01-01 00:00:00".
	 */
	static String formatMillisISO8601(long Millis) {
		Date date = new Date(Millis);
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_ISO_8601);
		String s = df.format(date);
		return s;
	}

	/**
	 * Result codes: 2 means the ts doesn't match this scheduler's startts, 1 means the id is
	 * unknown, 3 means the job was already terminated, and 0 means the job was removed.
	 */
	public int removeScheduledJob(long ts, int id) {
		if (ts == startts) {
			synchronized (this) {
				ScheduledJob sj = jobsMap.remove(id);
				if (sj != null) {
					boolean removed = removeJob(sj);
					if (removed) {
						return 0;
					} else
						return 3;
				} else
					return 1;
			}
		} else
			return 2;
	}

	/**
	 * Callers hold the monitor, which run does. This is the only place that shortens jobs:
	 * terminated entries are dropped while the XML is built. The SaverJob isn't in jobs, so it is
	 * never written.
	 */
	private void saveJobs() {
		needsSave = false;
		if (log.isDebugEnabled()) {
			log.debug("scheduler: saving jobs");
		}
		logJobs();
		StringBuffer sb = new StringBuffer();
		sb.append("<sched>\n");
		for (Iterator<ScheduledJob> iter = jobs.iterator(); iter.hasNext();) {
			ScheduledJob scheduledJob = iter.next();
			if (scheduledJob.status == ScheduledJob.Status.ST_TERMINATED) {
				iter.remove();
				continue;
			}
			if (scheduledJob instanceof PublishJob) {
				PublishJob job = (PublishJob) scheduledJob;
				sb.append("<pubJob");
				sb.append(" id='");
				sb.append(job.id);
				// The link is written only when it is positive. The closing quote of id comes
				// after it, for example id='5' endEmbargoAlertJobId='9'>.
				if(job.endEmbargoAlertJobId > 0) {
					sb.append("' endEmbargoAlertJobId='");
					sb.append(job.endEmbargoAlertJobId); 
				}
				sb.append("'>\n");

				sb.append("<instant>");
				// Instants are stored in whole seconds, so milliseconds are lost: 12,345 ms is
				// written as 12 and read back as 12,000.
				sb.append(String.valueOf(job.instant / 1000));
				sb.append("</instant>\n");
				if (job.destination != null) {
					sb.append("<destination>");
					Xml.appendXmlText(sb, job.destination);
					sb.append("</destination>\n");
				}

				if (job.user != null) {
					sb.append("<user>");
					Xml.appendXmlText(sb, job.user);
					sb.append("</user>\n");
				}
				if (job.type != null) {
					sb.append("<type>");
					sb.append(job.type);
					sb.append("</type>\n");
				}
				sb.append("<path>");
				Xml.appendXmlText(sb, job.path);
				sb.append("</path>\n");

				sb.append("<start>");
				sb.append(String.valueOf(job.start));
				sb.append("</start>\n");

				sb.append("<automatic>");
				sb.append(String.valueOf(job.automatic));
				sb.append("</automatic>\n");

				if (job.xheaders != null) {
					for (Map.Entry<String, String> e : job.xheaders.entrySet()) {
						sb.append("<xheader name='");
						Xml.appendXmlAttributeValue(sb, e.getKey(), '\'');
						sb.append("' value='");
						Xml.appendXmlAttributeValue(sb, e.getValue(), '\'');
						sb.append("'/>\n");
					}
				}

				sb.append("</pubJob>\n");
			}else if (scheduledJob instanceof EndEmbargoAlertJob) {
				EndEmbargoAlertJob job = (EndEmbargoAlertJob) scheduledJob;
				sb.append("<endEmbargoAlertJob");
				sb.append(" id='");
				sb.append(job.id);
				if(job.publishJobId > 0) {
					sb.append("' publishJobId='");
					sb.append(job.publishJobId); 
				}
				sb.append("'>\n");

				sb.append("<instant>");
				sb.append(String.valueOf(job.instant / 1000));
				sb.append("</instant>\n");
			
				sb.append("</endEmbargoAlertJob>\n");
			}
		}
		sb.append("</sched>\n");
		try {
			// Overwrites the whole file with the UTF-8 bytes. A write failure is only logged, and
			// needsSave was already cleared.
			byte buf[] = sb.toString().getBytes("utf-8");
			synchronized (this) {
				FileOutputStream os = new FileOutputStream(jobsFile);
				os.write(buf);
				os.close();
			}
		} catch (Exception ex) {
			log.error("Scheduler saveJobs: " + ex);
		}
	}

	/**
	 * Node of the per-path chain of automatic publish jobs kept in automaticJobs.
	 */
	private class AutomaticEntry {
		PublishJob job;
		AutomaticEntry next;

		AutomaticEntry(PublishJob job, AutomaticEntry next) {
			this.job = job;
			this.next = next;
		}
	}

	/**
	 * Only marks when to save. Its run does nothing, because the dispatcher handles it directly
	 * and never submits it.
	 */
	private class SaverJob extends ScheduledJob {

		public SaverJob(long instant) {
			super(instant, Scheduler.this);
		}

		@Override
		public void run() {

		}
	}

	/**
	 * depth counts open elements: the root sched is at depth 0, job elements at 1 and their fields
	 * at 2. sb holds the text since the last start tag, so at an end tag it has that field's text.
	 * It also reads forcedPub, which becomes an X-ForcedPub xheader, and sessionIOR, which the ORB
	 * turns into a user name.
	 */
	private class Deserialiser extends DefaultHandler {
		int depth;
		StringBuffer sb = new StringBuffer();
		ScheduledJob schedjob;
		PublishJob job;
		int maxint;

		/**
		 * A missing or non-numeric attribute gives 0.
		 */
		int getIntAttr(Attributes atts, String name) {
			int n = 0;
			String s = atts.getValue(name);
			if (s != null) {
				try {
					n = Integer.parseInt(s);
				} catch (NumberFormatException ex) {
				}
			}
			return n;
		}

		int getId(Attributes atts) {
			int id = getIntAttr(atts, "id");
			if(maxint < id)
				maxint = id;
			return id;
		}
		
		/**
		 * A parse error is logged, and jobs finished before it stay loaded. Jobs loaded with id 0
		 * then get ids above the highest seen: with ids 3 and 7 plus one without an id, that one
		 * gets 8, currjobid becomes 8 and the next created job gets 9.
		 */
		Deserialiser(byte[] buf) {
			try {
				XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
				reader.setContentHandler(this);
				reader.setErrorHandler(this);

				reader.parse(new InputSource(new ByteArrayInputStream(buf)));
			} catch (Exception ex) {
				log.error("Scheduler.Deserialiser:" + ex.toString());
			}

			for (ScheduledJob job : jobs) {
				if (job.id == 0)
					job.id = ++maxint;
				
				jobsMap.put(job.id, job);
			}
			currjobid.set(maxint);
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			sb.setLength(0);
			if (depth == 1)
				if (qName.equals("pubJob")) {
					job = new PublishJob(getId(atts),  Scheduler.this);
					schedjob = job;
					job.endEmbargoAlertJobId = getIntAttr(atts, "endEmbargoAlertJobId");
				} else if (qName.equals("endEmbargoAlertJob")) {
					EndEmbargoAlertJob job =  new EndEmbargoAlertJob(getId(atts), Scheduler.this);
					schedjob = job;
					job.publishJobId = getIntAttr(atts, "publishJobId");
					try {
						job.instant = Long.parseLong(sb.toString().trim()) * 1000L;
					} catch (Exception ex) {
						job = null;
					}
				}
						
			if (depth == 2)
				if (qName.equals("xheader")) {
					if(job != null) {
						if(job.xheaders == null) {
							job.xheaders = new HashMap<String, String>();
						}
					}
					if(job != null) {
						// Each xheader is an empty element whose name and value attributes go into
						// the job's header map.
						job.xheaders.put(atts.getValue("name"), atts.getValue("value"));
					}
				}
			depth++;
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			// depth is lowered first, so field end tags are seen at depth 2 and job end tags at
			// depth 1.
			depth--;

			if (depth == 2)
				if (qName.equals("path")) {
					if (job != null)
						job.path = sb.toString().trim();
				}

			if (depth == 2)
				if (qName.equals("type")) {
					if (job != null)
						job.type = sb.toString().trim();
					if (job.type.length() == 0)
						job.type = null;
				}

			if (depth == 2)
				if (qName.equals("automatic")) {
					if (job != null)
						if (sb.toString().trim().compareToIgnoreCase("true") == 0)
							job.automatic = true;
				}
			if (depth == 2)
				if (qName.equals("forcedPub")) {
					if (job != null)
						if (sb.toString().trim().compareToIgnoreCase("true") == 0) {
							if(job != null) {
								if(job.xheaders == null) {
									job.xheaders = new HashMap<String, String>();
								}
							}
							if(job != null) {
								job.xheaders.put("X-ForcedPub", "true");
							}
						}
				}
			
			if (depth == 2)
				if (qName.equals("sessionIOR")) {
					if (job != null) {
						try {
							Session session = SessionHelper.narrow(ContextData.getOrbHelper().orb.string_to_object(sb.toString().trim()));
							job.user = session.myself().get_name();
							EomDb.release(session);
						} catch (Exception ex) {
							log.error("scheduler: session deserialize:", ex);
						}
					}
				}
			if (depth == 2)
				if (qName.equals("destination")) {
					if (job != null)
						job.destination = sb.toString().trim();
					if (job.destination.length() == 0)
						job.destination = null;
				}

			if (depth == 2)
				if (qName.equals("user")) {
					if (job != null)
						job.user = sb.toString().trim();
					if (job.user.length() == 0)
						job.user = null;
				}

			if (depth == 2)
				if (qName.equals("start")) {
					if (job != null)
						if (sb.toString().trim().compareToIgnoreCase("true") == 0)
							job.start = true;
				}

			if (depth == 2)
				if (qName.equals("instant")) {
					if (schedjob != null) {
						try {
							// Seconds become milliseconds. Unparsable text sets schedjob to null,
							// so the job is not added when its element closes.
							schedjob.instant = Long.parseLong(sb.toString().trim()) * 1000L;
						} catch (Exception ex) {
							schedjob = null;
						}
					}
				}

			if (depth == 1)
				if (qName.equals("pubJob") || qName.equals("endEmbargoAlertJob")) {
					// A finished job goes into jobs, the queue and the automatic chains. jobsMap
					// is filled afterwards in the constructor, and updateAutomaticJobs here can
					// remove an earlier loaded job that it replaces.
					if (schedjob != null) {
						jobs.add(schedjob);
						priorityQueue.add(schedjob);
						updateAutomaticJobs(schedjob);
					}
					schedjob = null;
					job = null;
				} 
		}

		@Override
		public void characters(char ch[], int start, int length) {
			// The parser can deliver one text node in several pieces, so they are appended rather
			// than assigned.
			sb.append(ch, start, length);
		}
	}

	class JobsComparator implements Comparator {

		/**
		 * The sign of the instant difference puts earlier jobs first. Jobs with equal instants
		 * come out in no set order.
		 */
		public int compare(Object o1, Object o2) {
			return Long.signum(((ScheduledJob)o1).instant - ((ScheduledJob)o2).instant); 
		}

		public boolean equals(Object obj) {
			return super.equals(obj);
		}

	}
}
