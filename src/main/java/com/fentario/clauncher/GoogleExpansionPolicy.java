/*
 * Queries the licensing service through raw Binder transactions with hand-built parcels. It binds,
 * sends checkLicense as a one-way call carrying a random nonce, the package name and a local
 * Binder listener, then waits on a one-slot queue for the listener's response code and signed
 * data. A null binder or a RemoteException puts a -1 code in the same queue, so the wait ends with
 * an answer, the timeout or an interrupt. LICENSED leads to readExpansionFiles, NOT_LICENSED to
 * null, and any other code to an IOException.
 */
package com.fentario.clauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks the Play Store's licensing service which expansion files belong to this app. The service
 * is bound through the context's bindService, so the launcher's override picks the Play Store.
 */
public class GoogleExpansionPolicy implements IExpansionPolicy {
    public static final String SERVICE_DESCRIPTOR = "com.android.vending.licensing.ILicensingService";
    public static final String LISTENER_DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

    /**
     * Response codes from the service; any other code, and the -1 used here for a failed
     * connection, counts as an error.
     */
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;

    /**
     * How long getExpansionFiles waits for the listener after a successful bind.
     */
    private static final long TIMEOUT_SECONDS = 30;

    // The extras of one expansion file, each followed by the file's number.
    private static final String[] FILE_FIELDS = {"FILE_URL", "FILE_NAME", "FILE_SIZE"};

    private final Context context;

    public GoogleExpansionPolicy(Context context) {
        this.context = context;
    }

    @Override
    public List<ExpansionFile> getExpansionFiles() throws IOException {
        // Capacity one with offer rather than put: the first answer is kept and later ones, such
        // as a late -1, are dropped without blocking the binder thread.
        final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<Object[]>(1);

        // ILicenseResultListener.verifyLicense(int responseCode, String signedData, String signature)
        final Binder listener = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Only the first transaction code is handled as verifyLicense; other codes go to
                // Binder's default handling.
                if (code != FIRST_CALL_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }

                // enforceInterface throws when the token isn't the listener descriptor; the code
                // and signed data are read in parcel order, and the signature after them is left
                // unread.
                data.enforceInterface(LISTENER_DESCRIPTOR);
                answers.offer(new Object[] {data.readInt(), data.readString()});
                return true;
            }
        };

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder is reported as the -1 failure code so the waiting thread doesn't
                // sit out the full timeout.
                if (service == null) {
                    answers.offer(new Object[] {-1, null});
                    return;
                }

                // ILicensingService.checkLicense(long nonce, String packageName, ILicenseResultListener listener)
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                    data.writeLong(new SecureRandom().nextLong());
                    data.writeString(context.getPackageName());
                    data.writeStrongBinder(listener);
                    // The arguments follow checkLicense's order; FLAG_ONEWAY with a null reply
                    // parcel makes transact return without waiting for the service.
                    service.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                }

                catch (RemoteException ex) {
                    answers.offer(new Object[] {-1, null});
                }

                finally {
                    // Recycling in finally returns the parcel on success and on RemoteException
                    // alike.
                    data.recycle();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // A false result fails at once instead of waiting for the timeout.
        if (!context.bindService(new Intent(SERVICE_DESCRIPTOR), connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("The licensing service is unavailable");
        }

        Object[] answer;

        try {
            // Blocks the caller for up to 30 seconds.
            answer = answers.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }

        catch (InterruptedException ex) {
            // Restores the interrupt flag before throwing, so the downloader's isInterrupted check
            // in run still sees it and returns or reports canceled rather than the fetch failure.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }

        finally {
            // Unbinds on every way out of the wait: answer, timeout or interrupt.
            context.unbindService(connection);
        }

        // poll returns null when the timeout passed with no answer.
        if (answer == null) {
            throw new IOException("The licensing service did not answer");
        }

        int responseCode = (Integer)answer[0];

        if (responseCode == NOT_LICENSED) {
            // null is the interface's not-licensed signal, which the downloader turns into
            // STATE_FAILED_UNLICENSED.
            return null;
        }

        if (responseCode != LICENSED) {
            throw new IOException("The licensing service answered " + responseCode);
        }

        return readExpansionFiles((String)answer[1]);
    }

    /**
     * Reads the URL-encoded extras after the first ':' of signedData: FILE_URL<n>, FILE_NAME<n>
     * and FILE_SIZE<n>, in the order of n.
     */
    static List<ExpansionFile> readExpansionFiles(String signedData) throws IOException {
        // Keyed by file number, so the TreeMap returns entries in ascending number order whatever
        // order the pairs arrive in; each array holds url, name and size at FILE_FIELDS' indexes.
        Map<Integer, String[]> fields = new TreeMap<Integer, String[]>();
        // Null or colon-free data leaves the map empty, giving an empty list rather than an error.
        int colon = signedData == null ? -1 : signedData.indexOf(':');

        if (colon >= 0) {
            for (String pair : signedData.substring(colon + 1).split("&")) {
                int equals = pair.indexOf('=');
                // A pair without '=' has equals at -1: the key becomes empty and the whole pair
                // becomes the value, so it matches no field.
                String key = URLDecoder.decode(pair.substring(0, Math.max(equals, 0)), "UTF-8");
                String value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                for (int i = 0; i < FILE_FIELDS.length; i++) {
                    // The length check skips a bare FILE_URL with no number, while a non-numeric
                    // suffix makes parseNumber throw. For example, FILE_SIZE2=7 puts "7" in slot 2
                    // of entry 2, and GR=1 matches no field and is skipped.
                    if (key.startsWith(FILE_FIELDS[i]) && key.length() > FILE_FIELDS[i].length()) {
                        int n = (int)parseNumber(key.substring(FILE_FIELDS[i].length()));

                        if (!fields.containsKey(n)) {
                            fields.put(n, new String[3]);
                        }

                        // A repeated key overwrites the earlier value.
                        fields.get(n)[i] = value;
                    }
                }
            }
        }

        List<ExpansionFile> result = new ArrayList<ExpansionFile>();

        for (String[] file : fields.values()) {
            // One entry missing any of the three fields fails the whole list, for example
            // FILE_URL1 and FILE_SIZE1 without FILE_NAME1.
            if (file[0] == null || file[1] == null || file[2] == null) {
                throw new IOException("Incomplete expansion file entry in the licensing answer");
            }

            result.add(new ExpansionFile(file[0], file[1], parseNumber(file[2])));
        }

        return result;
    }

    /**
     * Wraps NumberFormatException in IOException so malformed data reaches callers through the
     * method's declared exception.
     */
    private static long parseNumber(String text) throws IOException {
        try {
            return Long.parseLong(text);
        }

        catch (NumberFormatException ex) {
            throw new IOException("Not a number in the licensing answer: " + text);
        }
    }
}
