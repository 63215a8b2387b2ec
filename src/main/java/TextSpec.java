/**
 * One text of a skin model (AnimationData.texts): a caption, an initial text or comma-separated labels.
 */
public final class TextSpec
{
    private String text;

    public TextSpec()
    {
    }

    public TextSpec(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }
}
