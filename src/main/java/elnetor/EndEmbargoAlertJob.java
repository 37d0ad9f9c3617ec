/*
 * Sends an alert before a publish job's embargo ends. The job checks the repository and the linked
 * PublishJob, reads the business e-mail of the job's user and, if the destination asks for it, of
 * the user's default team. It then fills the destination's alert template and delivers the text as
 * an internal collaboration mail and, when addresses exist, as an HTML e-mail over SMTP. Most
 * outcomes are reported to the scheduler as running, terminated, noRepository or error. The
 * repository helper taken from the session pool is released in a finally block.
 */
package elnetor;

import EOM.CollaborationAdmin;
import EOM.CollaborationAdminHelper;
import EOM.Group;
import EOM.Mail;
import EOM.MessageHeader;
import EOM.MessagePriority;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.User;
import EOM.UserAdmin;
import EOM.UserAdminHelper;
import EOM._Object;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SessionPool;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.Xml;

import groovy.util.XmlSlurper;
import groovy.util.slurpersupport.GPathResult;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EndEmbargoAlertJob extends ScheduledJob {
    /**
     * Id of the PublishJob this alert announces; zero means there is nothing to announce, so run
     * terminates at once.
     */
    int publishJobId;

    EndEmbargoAlertJob(int id, Scheduler sched) {
        super(0, sched);
        this.id = id;
    }

    @Override
    public void run() {
        // A job already terminated returns without telling the scheduler again.
        if (status == Status.ST_TERMINATED)
        {
            return;
        }

        PublishServletBase servlet = sched.servlet;
        if (servlet == null) {
            return;
        }

        Config config;
        SessionPool sessionPool;
        config = servlet.getConfig();
        // Without config or session pool the job sets its own status instead of reporting through
        // the scheduler.
        if (config == null || (sessionPool = config.getSessionPool()) == null) {
            status = Status.ST_TERMINATED;
            return;
        }

        // An inactive repository is reported through noRepository rather than error, and no work
        // is done.
        if (!sessionPool.isRepositoryActive()) {
            sched.noRepository(this);
            return;
        }

        if (publishJobId == 0) {
            sched.terminated(this);
            return;
        }

        // The alert is pointless once the publish job has ended or is not a PublishJob, so both
        // cases terminate this job.
        ScheduledJob scheduledJob = sched.getJob(publishJobId);
        if (scheduledJob.status == Status.ST_TERMINATED) {
            sched.terminated(this);
            return;
        }

        if (!(scheduledJob instanceof PublishJob)) {
            sched.terminated(this);
            return;
        }

        PublishJob job = (PublishJob)scheduledJob;
        String user = job.user;
        Destination destination = config.getDestination(job.destination);

        if (user == null || destination == null) {
            sched.terminated(this);
            return;
        }

        EndEmbargoAlert endEmbargoAlert = destination.getEndEmbargoAlert();

        if (endEmbargoAlert == null) {
            sched.terminated(this);
            return;
        }

        // Marked running only after every precondition has passed.
        sched.running(this);

        // Each path after this acquire ends in the finally below, which releases the helper.
        EomDbHelper dbHelper = sessionPool.acquireEomDbHelper();
        try {
            EomDb db = dbHelper.getEomDb();
            String userEMAIL = "";
            String defaultTeamEMAIL = "";
            UserAdmin userAdmin = UserAdminHelper.narrow(db.resolve("UserAdmin"));
            User userObj = userAdmin.get_user(user);
            // An empty string here means no business address was found; the checks further down
            // rely on that.
            userEMAIL = getEmalAddress(userObj);
            String defaultTeam = userObj.get_default_team();

            // The team address is looked up only when the alert enables it and the user has a
            // default team; otherwise it stays empty.
            if (endEmbargoAlert.notifyDefaultTeam && defaultTeam.length() > 0) {
                Group groupObj = userAdmin.get_group(defaultTeam);
                defaultTeamEMAIL = getEmalAddress(groupObj);
            }

            Map<String, Object> binding = new HashMap<String, Object>();
            binding.put("user", user);
            // Minutes from this alert's instant to the embargo end, rounded to the nearest minute
            // by adding 30 seconds before the integer division. For example, 569,999 ms gives 9
            // and 570,000 ms gives 10.
            binding.put("advanceInterval", (job.instant - instant + 30*1000) / 60000);
            binding.put("endEmbargoTime", new Date(job.instant));
            binding.put("subject", endEmbargoAlert.subject);
            binding.put("defaultTeam", defaultTeam);
            binding.put("userEmail", userEMAIL);
            binding.put("teamEmail", defaultTeamEMAIL);

            // The job's path may be a path, loid or uuid; a missing object throws, and the job
            // ends in error.
            EomDbObject eomDbObject = db.getEomDbObjectByPathOrLoidOrUuid(job.path);
            if (eomDbObject == null) {
                throw new Exception("object not found: " + job.path);
            }
            Document dbMetadata = eomDbObject.buildDbMetadata();
            // The metadata DOM is written to bytes and parsed again with XmlSlurper so that the
            // template can navigate it as a GPath result.
            byte [] bytes = Xml.toByteArray(dbMetadata, null, false);
            XmlSlurper slurper = new XmlSlurper();
            GPathResult dbMetadataGPath = slurper.parse(new ByteArrayInputStream(bytes));
            binding.put("dbMetadata", dbMetadataGPath);

            // resolve template with binding variable values
            String msg = endEmbargoAlert.resolveTemplate(binding);
            // The subject is read back from the binding after resolution, so any value the
            // template stored there replaces the configured subject.
            Object subjectObj = binding.get("subject");
            String subject = subjectObj != null ? subjectObj.toString() : "";

            // A null message sends nothing, but the job still terminates normally.
            if (msg != null) {
                // recipient: default team if present, else the user
                String sendTo = defaultTeam;
                // The internal mail goes to a principal name, not an e-mail address: the team if
                // the user has one, else the user.
                if (sendTo.length() == 0) {
                    sendTo = user;
                }

                // send internal message through the collaboration admin; failures are logged and otherwise ignored
                try {
                    CollaborationAdmin collabAdmin = CollaborationAdminHelper.narrow(db.resolve("CollaborationAdmin"));
                    MessageHeader header = new MessageHeader(new String[] {sendTo}, new String[] {}, new String[] {}, subject, MessagePriority.MAIL_PRIORITY_NORMAL, false);
                    Mail mail = collabAdmin.send_mail(header, msg, new _Object[0]);
                    mail.unlock();
                } catch (Exception ex) {
                    Logger.getLogger(EndEmbargoAlertJob.class).warn("run: internal message not sent", ex);
                }
                
                // SMTP is used only when at least one business address was found; otherwise only
                // the internal mail is sent.
                if (userEMAIL.length() > 0 || defaultTeamEMAIL.length() > 0) {
                    // send text/html message by e-mail
                    final Properties mailProperties = endEmbargoAlert.getMailProperties(); // smtp properties
                    final String smtpUser = mailProperties.getProperty("mail.smtp.user");
                    final String smtpPassword = mailProperties.getProperty("mail.smtp.password");

                    Authenticator authenticator = null;
                    // An authenticator is built only for a non-empty SMTP user; a missing password
                    // becomes an empty one.
                    if (smtpUser != null && smtpUser.length() > 0) {
                        authenticator = new javax.mail.Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(smtpUser, smtpPassword != null ? smtpPassword : "");
                            }
                        };
                    }

                    Session emailSession = Session.getInstance(mailProperties, authenticator); // mail session
                    javax.mail.Transport transport = emailSession.getTransport();

                    // build MIME message text/html
                    MimeMessage message = new MimeMessage(emailSession);
                    message.setSubject(subject);
                    message.setContent(msg, "text/html");

                    // set sender only when configured
                    String fromProperty = mailProperties.getProperty("mail.smtp.from");
                    if (fromProperty != null) {
                        message.setFrom(new InternetAddress(fromProperty));
                    }

                    InternetAddress[] toAddress = null;
                    // The array is sized to the number of non-empty addresses so it holds no null
                    // entry. With only a team address, the size is 1, i stays 0, and the team
                    // address goes to index 0.
                    if (userEMAIL.length() > 0 && defaultTeamEMAIL.length() > 0) {
                        toAddress = new InternetAddress[2];
                    } else {
                        toAddress = new InternetAddress[1];
                    }
                    int i = 0;
                    if (userEMAIL.length() > 0) toAddress[i++] = new InternetAddress(userEMAIL);
                    if (defaultTeamEMAIL.length() > 0) toAddress[i] = new InternetAddress(defaultTeamEMAIL);

                    message.addRecipients(Message.RecipientType.TO, toAddress);

                    // send MIME object
                    transport.connect();
                    try {
                        transport.sendMessage(message, toAddress);
                    } finally {
                        transport.close();
                    }
                }
            }

            // Reached after successful delivery or when the template gives no message.
            sched.terminated(this);
        } catch(Exception ex) {
            Logger.getLogger(EndEmbargoAlertJob.class).error("run: ", ex);
            sched.error(this);
            return;
        } finally {
            sessionPool.releaseEomDbHelper(dbHelper);
        }
    }

    /**
     * Parses the object's system attributes, finds the principalInfo node, and returns the trimmed
     * text of the first email element whose type attribute is "business". It returns an empty
     * string when the attributes are empty, principalInfo is missing, or no business email exists.
     */
    private String getEmalAddress(_Object object) throws RepositoryError, PermissionDenied {
        String systemAttributes = object.get_system_attributes();
        if (systemAttributes.length() > 0) {
            SystemMetadata systemMetadata = new SystemMetadata(systemAttributes);
            Node principalInfo = systemMetadata.getNode(null, "principalInfo");
            if (principalInfo != null) {
                List<Node> nodes = Dom.getNodes(principalInfo, "email");
                for (Node node : nodes) {
                    if (node instanceof Element) {
                        Element el = (Element)node;
                        String type = el.getAttribute("type");
                        if ("business".equals(type)) {
                            return Dom.getTrimmedChildText(el);
                        }
                    }
                }
            }
        }

        return "";
    }
}
