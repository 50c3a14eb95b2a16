package b.g.c;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification compat class: its builder hands every call on
 * to android.app.Notification.Builder.
 */
public class n {

    public static class g {
        private final Notification.Builder builder;

        public g(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public g g(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public g c(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public g b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Intent sent when the notification is tapped. */
        public g a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
