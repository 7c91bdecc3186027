/*
 * Filename filter accepting names that end with the suffix, compared in lower case. Unlike
 * MinLengthSuffixFilter it has no minimum length, so a name equal to the suffix passes.
 */
package app.drawing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class SuffixFilter implements FilenameFilter
{
    String suffix;
    
    public SuffixFilter(final String suffix)
    {
        super();
        this.suffix = suffix;
        this.suffix = this.suffix.toLowerCase();
    }
    
    @Override
    public final boolean accept(final File parDir, final String filename)
    {
        return filename.toLowerCase(Locale.getDefault()).endsWith(suffix);
    }
}
