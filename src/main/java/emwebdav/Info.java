package emwebdav;

/** Names the DAV servlet package; Config reads its version from the manifest. */
public class Info {
}
