package app.drive.transfer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.talmedex.android.backup.R;
import com.talmedex.android.dev.Debug;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.dispatch.CallbackDispatcher;

import text.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class DriveHelper {
    public static final int DEFAULT_CODE;
    /** System property with the root URL of the Drive server; unset means Google's. */
    public static final String ROOT_URL_SETTING = "drive.root.url";
    public GoogleAccountCredential credential;
    public String appName;

    static {
        DEFAULT_CODE = 0;
    }

    public   DriveHelper(Context context) {
        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveConfig.SCOPES)).setBackOff(new ExponentialBackOff());

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // All accounts registered on the device
        Account[] list = AccountManager.get(context).getAccounts();
        // Set the first account in the list as the
        // google account we want to use
        if(list.length > 0) {
            // Only the first account the AccountManager returns is picked. With no accounts on the
            // device, nothing is selected here.
            credential.setSelectedAccountName(list[0].name);

            // Log the selected account
            if(Debug.isDebugMode()) {
                Log.d("b", " ------------------------------------- ");
                Log.d("b", "Current account: ");
                Log.d("b", "Account: " + credential.getSelectedAccountName());
                Account selected = credential.getSelectedAccount();
                Log.d("b", "Type: " + (selected != null ? selected.type : null));
                Log.d("b", " ------------------------------------- ");
            }
        }

        // Replaces the device account chosen above, so requests run as the signed-in Firebase
        // user's email. A signed-in Firebase user is required here, since getEmail is called on
        // it.
        credential.setSelectedAccount(
                new Account(firebaseUser.getEmail(), "com.example.android.backup")
        );

        appName = context.getString(R.string.app_name);

    }

    /**
     * An exact name match in either appDataFolder or drive counts as an existing file.
     */
    public boolean hasFileNamed(String filename) throws IOException {
        HashSet<File> files = listFiles("name = '" + escapeQuery(filename) +"'");
        if(!files.isEmpty())
        {
            // File already exists.
            return true;
        }

        return false;
    }

    public Drive createService()
    {
        // Each call builds a new transport and client.
        NetHttpTransport httpTransport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        Drive.Builder builder = new Drive.Builder(httpTransport, jsonFactory, new CallbackDispatcher(credential))
                .setApplicationName( appName );
        // The "drive.root.url" setting points the client at another Drive server (see README).
        String rootUrl = System.getProperty(ROOT_URL_SETTING);
        if (rootUrl != null) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }

    public void deleteFiles(String ... fileIds) throws IOException
    {
        Drive driveService = createService();
        // Deletions run one by one on a single service. The first failure stops the loop and
        // leaves earlier deletions in place. No ids means no requests.
        for (String fileId:fileIds) {
            driveService.files().delete(fileId).execute();
        }
    }

    /**
     * Search file
     * @param filenames names separated by plus char ("+")
     * @return found files
     * @throws IOException
     */
    public HashSet<File> searchFiles(String filenames) throws IOException
    {
        HashSet<File> files = null;

        if(filenames.contains("+"))
        {
            // Empty parts after a trailing '+' are dropped by split, so "foo+" yields the single
            // term foo.
            String[] filenamesArray = filenames.split("[+]");
            int counter = 0;
            String query = "";
            // Every term must match. "foo+bar" builds "name contains 'foo'  AND name contains
            // 'bar' ".
            for(String filename:filenamesArray)
            {
                query += "name contains '"+escapeQuery(filename)+"' ";
                counter++;

                if(counter<filenamesArray.length) {
                    query = Strings.concat(query, " AND ");
                }
            }

            files = listFiles(query);
        }
        else
        {
            files = listFiles("name contains '"+escapeQuery(filenames)+"'");
        }

        return files;
    }

    public HashSet listFiles(String query) throws IOException
    {

        HashSet files = new HashSet<>();

        String pageToken = null;
        // Keeps requesting pages until the response carries no nextPageToken, so the result covers
        // every match, not only the first page.
        do {

            // A new authorized API client service is built for every page.
            FileList result = createService().files().list()
                    .setQ(query) // Query (f. e. mimeType = 'text/csv'
                    .setSpaces("appDataFolder,drive")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();


            for (File file : result.getFiles()) {
                files.add(file);
            }

            pageToken = result.getNextPageToken();

        } while (pageToken != null);

        return files;

    }

    /**
     * List the files on google drive which match the given filename.
     * @param filename Example Bar
     * @return HashSet<File>
     * @throws IOException
     */
    public HashSet<File> findFilesByName(String filename) throws IOException
    {
        return listFiles("name = '"+escapeQuery(filename)+"'");
    }

    // Escapes a value for use inside a single-quoted Drive query literal
    private static String escapeQuery(String value) {
        // A null name is passed through, and string concatenation then puts the text null into the
        // query.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
