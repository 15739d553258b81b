package com.ralvinix.gympass;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileOutputStream;

/** Shares a member's card as a PNG served by PhotoProvider, through the share sheet. */
public final class Sharing {

    private Sharing() {}

    public static void shareCard(final MainActivity a, final long memberId) {
        final Busy busy = Busy.show(a, a.getString(R.string.share_busy));
        new Thread(new Runnable() {
            public void run() {
                String name = null;
                String file = "card_" + memberId + ".png";
                try {
                    Models.Member m = a.db.member(memberId);
                    if (m != null) {
                        Bitmap card = CardRender.forShare(a, a.db, m, a.db.plan(m.planId));
                        FileOutputStream out = new FileOutputStream(PhotoProvider.fileFor(a, file));
                        try { card.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
                        card.recycle();
                        name = m.name;
                    }
                } catch (Throwable t) {
                    name = null;
                }
                final String shared = name;
                a.handler.post(new Runnable() {
                    public void run() {
                        busy.dismiss();
                        if (shared == null) { a.toast(a.getString(R.string.share_failed)); return; }
                        try {
                            Uri uri = PhotoProvider.uriFor(file);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("image/png");
                            i.putExtra(Intent.EXTRA_STREAM, uri);
                            i.putExtra(Intent.EXTRA_TEXT, a.getString(R.string.share_caption_fmt, shared));
                            i.setClipData(ClipData.newRawUri("card", uri));
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            a.startActivity(Intent.createChooser(i, a.getString(R.string.share_card_title)));
                        } catch (Throwable t) {
                            a.toast(a.getString(R.string.share_failed));
                        }
                    }
                });
            }
        }).start();
    }
}
