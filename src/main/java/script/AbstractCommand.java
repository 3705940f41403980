package script;

/**
 * A simple abstract base for commands that redeclares the encode method.
 */
public abstract class AbstractCommand
        implements Command
{
    /**
     * Redeclared abstract so each subclass must supply its own encoding.
     */
    @Override
    public abstract String encode();
}
