package elnetor;

/** Names the publish servlet package; Config reads its version from the manifest. */
public class Info {
}
