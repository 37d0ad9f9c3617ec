/*
 * Runnable base that holds the instant and Scheduler given at construction, plus id and status
 * fields the constructor leaves unset.
 */
package elnetor;

public abstract class ScheduledJob implements Runnable
{
  public enum Status { ST_RUNNING, ST_TERMINATED };

  int id;
  long instant;
  Status status;
  Scheduler sched;

  public ScheduledJob(long instant,Scheduler sched)
  { this.instant=instant; this.sched=sched; }

}
