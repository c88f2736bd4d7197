/*
 * Copies a PDF bundled in the assets, whose name comes from the pdf_asset_name string, into the
 * app's internal files directory, exposes it through a FileProvider content URI and asks the
 * system to show it. runIntent runs the steps in order and stops at the first one that fails. When
 * no activity answers a view request for application/pdf, it goes straight to openUsingAdobe.
 * Otherwise openUsingGenericViewer tries any viewer and falls back to openUsingAdobe on
 * ActivityNotFoundException. openUsingAdobe targets the com.adobe.reader package; if that cannot
 * start, it shows a dialog offering a store page picked by StoreHelper's device checks.
 */
package com.alrozo.news.dubapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import unnamed.Analytics;
import unnamed.StoreHelper;

public class Pdf50299 {

    /**
     * Returns true when the Pdf50299 folder under getFilesDir() already exists or mkdirs() creates
     * it; on false, runIntent goes no further.
     */
    private boolean createActivityFolder(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf50299");
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Closes quietly so that both streams in createProviderFile's finally block get closed even if
     * the first close throws; null is skipped because a stream may never have been opened.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the asset named fileName byte for byte into providerFile, removing any earlier copy
     * first. Returns false when opening or copying throws IOException, in which case providerFile
     * may be partly written.
     */
    private boolean createProviderFile(Context context, String fileName, File providerFile) {
        if (providerFile.exists()) {
            providerFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(providerFile);

            byte[] buffer = new byte[1024];
            int read;
            // read() returns -1 at end of stream, which ends the loop, and each pass writes only
            // the bytes just read, so a 2500-byte asset goes out as 1024, 1024 and 452.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }

        return true;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags replaces every flag with the read grant, which lets the receiving viewer open
        // the content URI that FileProvider issued.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    /**
     * Same view request without the read grant; used for the resolver query and for the
     * package-targeted launch in openUsingAdobe.
     */
    private Intent getBasePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    boolean isPDFReaderInstalled(Context context, Uri providerFileUri) {
        if (context == null) {
            return false;
        }

        Intent queryIntent = getBasePDFIntent(providerFileUri);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity could pick for this intent.
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return (infos != null && !infos.isEmpty());
    }

    void openUsingAdobe(final Context context, Uri providerFileUri) {
        if (context == null && providerFileUri == null) {
            return;
        }

        Intent openAdobeIntent = getBasePDFIntent(providerFileUri);
        // Restricting the intent to one package makes startActivity throw
        // ActivityNotFoundException when that package is not installed, which leads to the install
        // dialog below.
        openAdobeIntent.setPackage("com.adobe.reader");
        try {
            context.startActivity(openAdobeIntent);
        } catch (ActivityNotFoundException e) {
            // Adobe reader not installed. Show a dialog prompting to install from market or from web

            try {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("Adobe Reader")
                        .setMessage(R.string.download_adobe_reader_text)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The checks run in order, so a device matching the first
                                        // check never reaches the second; each branch hands
                                        // StoreHelper.openStore a store-scheme URI plus a web URL.
                                        if (StoreHelper.isAmazonDevice()) {
                                            StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                                    "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                        } else if (StoreHelper.isSamsungDevice()) {
                                            String r = StoreHelper.getSamsungAppsUri("com.adobe.reader");
                                            StoreHelper.openStore(context, r, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                        } else {
                                            StoreHelper.openStore(context, "market://details?id=com.adobe.reader",
                                                    "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = alertBuilder.create();
                if (alert != null) {
                    alert.show();
                }
            } catch (ActivityNotFoundException e1) {
                // Still no PDF reader found. Show a toast
                Toast.makeText(context, R.string.app_missing_open_file, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after either branch, so the content and screen are tracked whether the viewer
        // started or the install dialog was shown.
        Analytics.trackContent("PDF", providerFileUri.toString(), null);
        Analytics.trackScreen("PDF");
    }


    void openUsingGenericViewer(final Context context, Uri providerFileUri) {
        if (context == null && providerFileUri == null) {
            return;
        }

        Intent genericIntent = getDataAndTypePDFIntent(providerFileUri);
        try {
            context.startActivity(genericIntent);

        } catch (ActivityNotFoundException e) {
            // Any failure to find a viewer for the granted intent falls back to the
            // package-specific path and its install dialog.
            openUsingAdobe(context, providerFileUri);

        }

    }

    public void runIntent(Context context) {

        String fileName = context.getApplicationContext().getResources().getString(R.string.pdf_asset_name);

        // An empty asset name means no PDF is configured, so nothing is copied or opened.
        if (!"".equals(fileName)) {
            boolean success = createActivityFolder(context);
            if (success) {
                File providerFile = new File(context.getFilesDir(), fileName);
                success = createProviderFile(context, fileName, providerFile);
                if (success) {
                    // getUriForFile throws IllegalArgumentException unless a FileProvider with
                    // this authority is configured for a path that covers the files directory.
                    Uri providerUri = FileProvider.getUriForFile(context, "com.alrozo.news.dubapps", providerFile);
                    if (!isPDFReaderInstalled(context, providerUri)) {
                        openUsingAdobe(context, providerUri);
                    } else {
                        openUsingGenericViewer(context, providerUri);
                    }
                }
            }
        }

    }
}
