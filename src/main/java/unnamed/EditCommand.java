package unnamed;

/**
 * An edit applied to the text being edited, such as CommitTextCommand.
 */
public interface EditCommand {
}
