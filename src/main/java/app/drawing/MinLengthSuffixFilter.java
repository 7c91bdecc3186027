/*
 * Filename filter that accepts names at least minLength characters long that end in the suffix,
 * ignoring case. With suffix ".png", "a.png" passes and ".png" is rejected for having four
 * characters.
 */
package app.drawing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

//文件名至少包括后缀名在内的字符数 及所要求的后缀
public final class MinLengthSuffixFilter implements FilenameFilter
{
    String suffix;
    int minLength = 5;
    
    public MinLengthSuffixFilter(final String suffix)
    {
        super();
        this.suffix = suffix;
        this.suffix = this.suffix.toLowerCase();
    }
    
    @Override
    public final boolean accept(final File dir, final String filename)
    {
        if(filename.length() < minLength)
        {
            return false;
        }
        
        return filename.toLowerCase(Locale.getDefault()).endsWith(this.suffix);
    }
}
