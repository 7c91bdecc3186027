/*
 * Keeps a project's list of author names plus an extra string. They are serialized as a count,
 * that many UTF strings, then the extra string. loadSavedAuthor builds an empty history that
 * carries the last author name from preferences. read rebuilds names and extra from a stream, with
 * an empty author name. Before writing, save stores a non-empty author name in preferences and
 * appends it to names, so each save adds its author unless that name equals the last entry.
 */
package app.drawing;

import android.content.Context;
import android.content.SharedPreferences;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class AuthorHistory {

    public List<String> names;
    public String authorName;
    public String extra;

    /**
     * Private, so instances come only from loadSavedAuthor or read.
     */
    private AuthorHistory ( List<String> names, String authorName, String extra ) {
        this.names = names;
        this.authorName = authorName;
        this.extra = extra;
    }



    public final boolean save( DataOutputStream s ) {
        final GlobalData app = GlobalData.getInstance();
        // Remember the current author and append it to the history, dropping an immediate repeat.
        if ( this.authorName.length() > 0 ) {
            final SharedPreferences.Editor editor = app.getSharedPreferences("preference", Context.MODE_PRIVATE).edit();
            editor.putString("AUTHOR_NAME", this.authorName);
            editor.commit();
            this.names.add(this.authorName);
            // Only the last two entries are compared, so a name repeated non-adjacently is kept.
            // Example: [A, B] plus A gives [A, B, A], while [A, B] plus B stays [A, B].
            if ( this.names.size() >= 2 ) {
                final int last = this.names.size() - 1;
                if ( this.names.get(last).contentEquals( this.names.get(last - 1) )  ) {
                    this.names.remove(last);
                }
            }
        }
        try {
            s.writeInt(this.names.size());
            for( String name : this.names  ) {
                s.writeUTF(name);
            }
            // The extra string follows the names, the order read expects.
            s.writeUTF(this.extra);
            return true;
        } catch ( final Throwable t ) {
            // Errors are shown to the user and turned into false, which makes ProjectStorage.save
            // delete the partly written file.
            app.showError(R.string.BDFileAbstractSaveToOutputStreamFailed,t);
            return false;
        }
    }

    public static AuthorHistory loadSavedAuthor() {
        final SharedPreferences sp = GlobalData.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE);
        final String n = sp.getString("AUTHOR_NAME", "");
        return new AuthorHistory( new ArrayList<String>(), n, "");
    }

    public static AuthorHistory read( DataInputStream s ) {
        final GlobalData app = GlobalData.getInstance();
        try {

            int count = s.readInt();
            // count comes straight from the stream and sizes the list.
            final List<String> names = new ArrayList<>(count);
            for( int i = 0; i < count; ++i ) {
                names.add(s.readUTF());
            }
            String extra = s.readUTF();
            return new AuthorHistory( names, "", extra);

        } catch ( final Throwable t ) {
            app.showError(R.string.BDFileAbstractLoadFromInputStreamFailed,t);
            // A null result makes ProjectStorage.load abort.
            return null;
        }
    }

    /**
     * Each name is followed by a space, so the result ends with a space, or is empty when there
     * are no names.
     */
    public final String joinAuthors() {
        final StringBuilder sb = new StringBuilder();
        for( final String name : this.names ) {
            sb.append(name).append(" ");
        }
        return sb.toString();
    }

}
