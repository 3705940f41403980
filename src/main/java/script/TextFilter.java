package script;

/**
 * Implementations get messages through write and transform text through filter.
 */
public interface TextFilter {

    // ---------------------------------------------------------------------------
/**
     * Write method, it gives us a chance to output messages.
     * 
     * @param text
     *            The message.
     */
    public void write(String text);

    // ---------------------------------------------------------------------------
/**
     * Filters a piece of text.
     * 
     * @param text
     *            The text to filter.
     * @return The filtered text.
     */
    public String filter(String text);

}
