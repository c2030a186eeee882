/*
 * Runs a two-player memory card game on one custom view. The activity holds the game state,
 * settings and sounds, and the inner Board draws either the card grid with a score footer or a
 * zoomable photo gallery, and turns touches into actions. A tap goes through tapCard, which speaks
 * the number, saves and calls schedule. schedule posts the shared step runnable, and advance then
 * resolves a face-up pair or lets the computer pick a card. The active, modal and gallery flags
 * block both paths, so every dialog clears modal and calls schedule again when it closes.
 */
package org.evnedex.memory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvomex.appupdates.UpdateClient;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MainActivity extends Activity {
    Game game;
    Board board;
    SharedPreferences prefs;
    Handler handler = new Handler();
    Random random = new Random();
    SoundPool audio;
    int audioStream = 0;
    Map<String, Integer> sounds = new HashMap<String, Integer>();
    Set<Integer> loaded = new HashSet<Integer>();
    /**
     * numbers turns shown and spoken card numbers on or off; gallery swaps the board for the photo
     * view; active is true between onResume and onPause; modal is true while one of the activity's
     * dialogs is open.
     */
    boolean numbers = true, gallery = false, active = false, modal = false;
    int photo = 0;
    /**
     * thumbs holds one reduced picture per card value (0 to 35) for faces and flight animations;
     * original is the single full-size picture shown in the gallery.
     */
    Bitmap original; Bitmap[] thumbs = new Bitmap[36];
    /**
     * selectedPairs is the pair count for the next new game, not necessarily that of the running
     * one; opponent is the stored name of the second human player.
     */
    String opponent = "Timo"; int selectedPairs = 36;

    /**
     * Player 0 always has the fixed first name; player 1 is named by mode, as the computer or as
     * the stored opponent.
     */
    String playerName(int player) {
        return player == 0 ? "Mila" : game.computer ? "Computer" : opponent;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("memory", MODE_PRIVATE);
        numbers = prefs.getBoolean("numbers", true);
        gallery = prefs.getBoolean("gallery", false);
        photo = prefs.getInt("photo", 0);
        // Any failure to read the saved game, including a missing file on first launch, falls back
        // to a new computer game.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput("game"))) {
            game = (Game) in.readObject();
        } catch (Exception e) { game = new Game(true, random); }
        // Clamped to 0..35 so the cards/%02d.jpg asset for the stored photo exists.
        photo = Math.max(0, Math.min(35, photo));
        for (int i = 0; i < 36; i++)
            try (InputStream in = getAssets().open(String.format(Locale.ROOT, "cards/%02d.jpg", i))) {
                // inSampleSize 2 decodes at half width and half height; a missing or broken asset
                // aborts startup through the runtime exception.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
                thumbs[i] = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) { throw new RuntimeException(e); }
        // Taken from the restored game, so a saved 24-card game keeps 12 pairs as the size for the
        // next new game.
        selectedPairs = game.cards.length / 2; opponent = prefs.getString("opponent", "Timo");
        // The board must exist before loadPhoto, which resets zoom and pan only on a non-null
        // board.
        board = new Board(); setContentView(board); initAudio();
        if (gallery) loadPhoto();
    }

    /**
     * active must be set before schedule, which returns early while the activity is inactive.
     */
    @Override protected void onResume() { super.onResume(); active = true; schedule(); UpdateClient.check(this); }
    /**
     * Clearing active and removing the pending step first keeps resolves and computer moves from
     * running in the background.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(step); stopAudio(); save(); super.onPause(); }
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if (audio != null) { audio.release(); audio = null; } super.onDestroy(); }

    /**
     * Preferences are written asynchronously through apply, the game synchronously; a failed write
     * is only logged and the previous file stays.
     */
    void save() {
        prefs.edit().putBoolean("numbers", numbers).putBoolean("gallery", gallery).putInt("photo", photo).apply();
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput("game", MODE_PRIVATE))) { out.writeObject(game); }
        catch (Exception e) { Log.e("Memory", "Speichern fehlgeschlagen", e); }
    }

    /**
     * One shared instance lets removeCallbacks(step) cancel exactly the pending step.
     */
    final Runnable step = () -> advance();
    /**
     * Removing first keeps at most one step queued. A step is posted after 1700 ms when two cards
     * are face up, giving time to look, or after 1100 ms before a computer move.
     */
    void schedule() {
        handler.removeCallbacks(step);
        if (!active || modal || gallery || game.complete()) return;
        if (game.second >= 0 || (game.computer && game.turn == 1))
            handler.postDelayed(step, game.second >= 0 ? 1700 : 1100);
    }

    void advance() {
        // The flags are checked again because they can change between posting and running.
        if (!active || modal || gallery) return;
        if (game.second >= 0) {
            // Turn and indices are read before resolve so the flight animation and the
            // announcement use the values from before the call.
            int collectedBy = game.turn, first = game.first, second = game.second;
            if (game.resolve()) {
                board.collect(collectedBy, first, second);
                playAudio(collectedBy == 0 ? "pair-mila" : game.computer ? "pair-computer" : opponent.equalsIgnoreCase("Timo") ? "pair-timo" : "pair-other");
            }
            // On completion the result dialog waits 1200 ms so the 650 ms flight can play; the
            // flags are rechecked in case of a pause or dialog in the meantime.
            save(); board.invalidate(); if (game.complete()) handler.postDelayed(() -> { if (active && !modal && !gallery && game.complete()) finishGame(); }, 1200);
            else schedule();
            return;
        }
        if (game.computer && game.turn == 1) {
            // A negative choice is ignored. Rescheduling afterwards either resolves a newly
            // completed pair in 1700 ms or lets the computer pick again in 1100 ms.
            int card = game.choose(random); if (card >= 0) game.reveal(card); board.invalidate(); save();
        }
        schedule();
    }

    /**
     * In a number-pairs game against the computer the numbers stay visible whatever the parent
     * setting.
     */
    boolean showNumbers() { return numbers || (game.computer && game.numberPairs); }

    void initAudio() {
        // One stream means a new announcement always cuts off the previous one.
        audio = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build();
        // Only ids whose load reports status 0 become playable; until then playAudio shows a hint
        // instead.
        audio.setOnLoadCompleteListener((pool, loadedId, status) -> { if (status == 0) loaded.add(loadedId); else Log.e("Memory", "Audio konnte nicht geladen werden: " + loadedId); });
        // 72 number files plus four pair announcements are loaded at startup.
        for (int i = 1; i <= 72; i++) loadAudio(String.format(Locale.ROOT, "number-%02d", i));
        for (String name : new String[]{"pair-mila", "pair-computer", "pair-timo", "pair-other"}) loadAudio(name);
    }

    void loadAudio(String name) {
        try (AssetFileDescriptor file = getAssets().openFd("audio/" + name + ".wav")) {
            // A missing file is only logged, so no id is mapped and playAudio later falls to its
            // hint.
            sounds.put(name, audio.load(file, 1));
        } catch (Exception e) { Log.e("Memory", "Audiodatei fehlt: " + name, e); }
    }

    /**
     * audioStream 0 means nothing is playing; SoundPool also returns 0 from a failed play.
     */
    void stopAudio() { if (audio != null && audioStream != 0) { audio.stop(audioStream); audioStream = 0; } }
    void playAudio(String name) {
        stopAudio(); Integer id = sounds.get(name);
        if (audio != null && id != null && loaded.contains(id)) audioStream = audio.play(id, 1, 1, 1, 0, 1);
        else Toast.makeText(this, "Ton ist noch nicht bereit. Bitte erneut tippen.", Toast.LENGTH_SHORT).show();
    }
    /**
     * Nothing is spoken while numbers are hidden.
     */
    void speak(int number) { if (showNumbers()) playAudio(String.format(Locale.ROOT, "number-%02d", number)); }

    void tapCard(int card) {
        // Taps are ignored while a dialog or the gallery is open, while two cards await resolving,
        // after completion and during the computer's turn; only a reveal that reports success is
        // spoken and saved.
        if (!modal && !gallery && game.second < 0 && !game.complete() && (!game.computer || game.turn != 1) && game.reveal(card)) {
            speak(game.label(card)); board.invalidate(); save(); schedule();
        }
    }

    void finishGame() {
        // modal stops scheduling while the dialog is open. Scores 20 and 16 name player 0 as
        // winner; equal scores give a draw. Closing the dialog without a new game leaves the
        // finished board visible.
        modal = true; String p1 = playerName(0), p2 = playerName(1);
        String result = game.scores[0] == game.scores[1] ? "Unentschieden!" : (game.scores[0] > game.scores[1] ? p1 : p2) + " gewinnt!";
        new AlertDialog.Builder(this).setTitle("Alle Bienen gefunden!")
            .setMessage(result + "\n" + p1 + ": " + game.scores[0] + " Paare\n" + p2 + ": " + game.scores[1] + " Paare")
            .setPositiveButton("Noch einmal", (d, w) -> newGame(game.computer)).setNegativeButton("Anschauen", null)
            .setOnDismissListener(d -> { modal = false; schedule(); }).show();
    }

    /**
     * Keeps the number-pairs mode of the current game.
     */
    void newGame(boolean computer) { newGame(computer, game.numberPairs); }
    void newGame(boolean computer, boolean numberPairs) {
        // Number pairs only apply against the computer. Resetting collectedAt hides any pair
        // status and flight, and the game starts with the size from selectedPairs.
        game = new Game(computer, random, selectedPairs); game.numberPairs = computer && numberPairs; gallery = false; board.collectedAt = 0; save(); board.invalidate(); schedule();
    }

    void pin() {
        // Returning while modal prevents stacked dialogs; the pending step is removed so nothing
        // moves behind the PIN prompt.
        if (modal) return; modal = true; handler.removeCallbacks(step);
        EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("Eltern-PIN"); input.setPadding(32, 24, 32, 24);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Elternmenü").setView(input).setPositiveButton("Öffnen", null).setNegativeButton("Abbrechen", null).create();
        // The positive button is rewired so a wrong PIN keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The dismiss listener is removed first so closing the prompt does not clear modal and
            // reschedule while the menu opens; the menu then owns the modal state.
            if ("1992".equals(input.getText().toString())) { dialog.setOnDismissListener(null); dialog.dismiss(); menu(); }
            else input.setError("PIN stimmt nicht");
        }));
        dialog.setOnDismissListener(d -> { modal = false; schedule(); }); dialog.show();
    }

    void menu() {
        // The positions in this array are the which values handled below, so reordering items
        // changes the actions.
        String[] items = {(numbers ? "✓ " : "○ ") + "Zahlen anzeigen und vorlesen", "Gegen den Computer (sehr leicht) – neues Spiel", "Zu zweit – neues Spiel", "Bienen suchen – Galerie", gallery ? "Spiel fortsetzen" : "Zurück zum Spiel", "Über das Memory", "Spielgröße: " + (selectedPairs * 2) + " Karten", "Zahlen-Pärchen gegen den Computer – neues Spiel"};
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Milas Bienen-Memory").setItems(items, (d, which) -> {
            // Items that open another dialog return early because that dialog clears modal on its
            // own dismiss; all others clear it here.
            if (which == 0) {
                // In number-pairs mode against the computer the toggle is refused, since
                // showNumbers would ignore it anyway.
                if (!game.computer || !game.numberPairs) { numbers = !numbers; save(); board.invalidate(); }
                else Toast.makeText(this, "Im Zahlen-Pärchen-Modus bleiben die Zahlen sichtbar.", Toast.LENGTH_SHORT).show();
            } else if (which == 1 || which == 2) { confirmNew(which == 1); return; }
            else if (which == 7) { confirmNew(true, true); return; }
            else if (which == 3) { gallery = true; loadPhoto(); save(); board.invalidate(); }
            else if (which == 4) { gallery = false; save(); board.invalidate(); }
            else if (which == 5) { about(); return; }
            else if (which == 6) { chooseSize(); return; }
            modal = false; schedule();
        }).setNegativeButton("Schließen", null).create();
        dialog.setOnDismissListener(d -> { });
        // Cancelling and the close button clear modal; picking an item is handled in the item
        // listener.
        dialog.setOnCancelListener(d -> { modal = false; schedule(); });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Schließen", (d, which) -> { modal = false; schedule(); });
        dialog.show();
    }

    void chooseSize() {
        int[] sizes = {6, 12, 18, 24, 36};
        String[] labels = {"12 Karten · 6 Pärchen", "24 Karten · 12 Pärchen", "36 Karten · 18 Pärchen", "48 Karten · 24 Pärchen", "72 Karten · 36 Pärchen"};
        // checked falls back to the last entry, 36 pairs, when selectedPairs is not one of the
        // listed sizes. The one-element array holds the choice for the lambda; cancelling leaves
        // selectedPairs unchanged.
        int checked = 4; for (int i = 0; i < sizes.length; i++) if (sizes[i] == selectedPairs) checked = i; final int[] choice = {selectedPairs};
        new AlertDialog.Builder(this).setTitle("Wie viele Karten?").setSingleChoiceItems(labels, checked, (d, w) -> choice[0] = sizes[w])
            .setPositiveButton("Neues Spiel starten", (d, w) -> { selectedPairs = choice[0]; newGame(game.computer); }).setNegativeButton("Abbrechen", null)
            .setOnDismissListener(d -> { modal = false; schedule(); }).show();
    }

    void confirmNew(boolean computer) { confirmNew(computer, false); }
    void confirmNew(boolean computer, boolean numberPairs) {
        // The name field is only shown for two-player games and is limited to 20 characters.
        EditText nameInput = new EditText(this); nameInput.setSingleLine(true); nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)}); nameInput.setText(opponent); nameInput.setSelectAllOnFocus(true); nameInput.setHint("Name des zweiten Spielers");
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(numberPairs ? "Zahlen-Pärchen starten?" : computer ? "Neues Computerspiel?" : "Mila gegen …").setMessage("Das laufende Spiel wird durch " + selectedPairs + " neu gemischte Paare ersetzt.");
        if (!computer) builder.setView(nameInput);
        // A blank name, after trimming, falls back to the default opponent name, which is then
        // stored in preferences.
        builder.setPositiveButton("Starten", (d, w) -> { if (!computer) { opponent = nameInput.getText().toString().trim(); if (opponent.isEmpty()) opponent = "Timo"; prefs.edit().putString("opponent", opponent).apply(); } newGame(computer, numberPairs); })
            .setNegativeButton("Abbrechen", null).setOnDismissListener(d -> { modal = false; schedule(); }).show();
    }

    void about() {
        new AlertDialog.Builder(this).setTitle("Milas Bienen-Memory · 1.8")
            .setMessage("36 Tiermotive · 72 Karten\nFotografien: fotos.example\n\nAuf jedem Bild versteckt sich Milas Biene. In der Galerie kannst du mit zwei Fingern zoomen und das Bild verschieben.\n\nAlle Zahlen und Pärchenansagen sind als Audiodateien eingebaut. Die App benötigt keine Sprach-Engine und kein Internet. Bei anderen Spielernamen lautet die Ansage: Ein Pärchen gefunden!")
            .setPositiveButton("OK", null).setOnDismissListener(d -> { modal = false; schedule(); }).show();
    }

    /**
     * The previous full-size bitmap is recycled before the new one is decoded at full resolution;
     * zoom and pan reset so the whole picture shows.
     */
    void loadPhoto() { if (original != null) original.recycle(); try (InputStream in = getAssets().open(String.format(Locale.ROOT, "cards/%02d.jpg", photo))) { original = BitmapFactory.decodeStream(in); } catch (Exception e) { throw new RuntimeException(e); } if (board != null) { board.zoom = 1; board.panX = board.panY = 0; } }
    /**
     * Back never leaves the activity; it opens the PIN prompt.
     */
    @Override public void onBackPressed() { pin(); }

    class Board extends View {
        /**
         * cells keeps the rectangle of each card from the last draw; hit testing and the flight
         * animation read it, so both depend on onDraw having run.
         */
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Canvas c; float top, bottom, left, right; RectF[] cells = new RectF[72];
        RectF restart = new RectF(), menu = new RectF(), prev = new RectF(), next = new RectF(), reset = new RectF(), picture = new RectF();
        /**
         * collectedPlayer, flightA and flightB describe the pair announced most recently.
         */
        int collectedPlayer, flightA, flightB; float density = getResources().getDisplayMetrics().density; float dp(float value) { return value * density; }
        Board() { super(MainActivity.this); setContentDescription("Milas Bienen-Memory. Elternmenü unten in der Mitte, in der Galerie oben rechts. 72 Karten mit gesprochenen Zahlen."); }
        /**
         * collectedAt stamps the collection time; drawScores measures all animation ages from it.
         */
        void collect(int player, int cardA, int cardB) { collectedPlayer = player; flightA = cardA; flightB = cardB; collectedAt = SystemClock.uptimeMillis(); invalidate(); }
        /**
         * The stored insets offset the drawing so content stays clear of system bars.
         */
        @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) { top=insets.getSystemWindowInsetTop();bottom=insets.getSystemWindowInsetBottom();left=insets.getSystemWindowInsetLeft();right=insets.getSystemWindowInsetRight(); return insets; }
        /**
         * All helpers share one Paint, so each sets colour and style before drawing.
         */
        void fill(int rgb){paint.setColor(rgb);paint.setStyle(Paint.Style.FILL);} void text(String s,float x,float y,float size,int color){fill(color);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setTextSize(size);paint.setTextAlign(Paint.Align.CENTER);c.drawText(s,x,y,paint);} void box(RectF r,int color,float radius){fill(color);c.drawRoundRect(r,radius,radius,paint);}
        @Override protected void onDraw(Canvas canvas) {
            c = canvas; c.drawColor(Color.rgb(255, 248, 224)); float w = getWidth() - left - right, h = getHeight() - top - bottom, x = left, y = top;
            // A 66 dp header only in the gallery; the footer is 48 dp there and 108 dp under the
            // card grid.
            int ink = Color.rgb(74,52,30); float header=gallery?dp(66):0, footer=dp(gallery?48:108);
            if(gallery){menu.set(x+w-dp(60),y+dp(7),x+w-dp(8),y+dp(55));box(menu,0xffffdf7c,dp(15));text("☰",menu.centerX(),menu.centerY()+dp(8),dp(27),ink);text("Milas Bienen-Memory",x+(w-dp(64))/2f,y+dp(28),Math.min(dp(23),w/21f),ink);text("Finde die kleine Biene mit Milas Gesicht!",x+(w-dp(64))/2f,y+dp(51),Math.min(dp(14),w/32f),ink);drawGallery(x,y+header,w,h-header-footer);text("fotos.example",x+w/2f,y+h-dp(8),dp(12),0xff907348);return;}
            // Grid gives the column count and card size for the area; cards are laid out row by
            // row.
            float gap = dp(3); Grid grid = new Grid(w, h - header - footer, gap, game.cards.length); int columns = grid.columns;
            for (int i = 0; i < game.cards.length; i++) {
                // With 6 columns, card 13 sits in column 1 of row 2.
                float cardX = x + gap + (i % columns) * (grid.width + gap), cardY = y + header + gap + (i / columns) * (grid.height + gap); RectF cell = new RectF(cardX, cardY, cardX + grid.width, cardY + grid.height); cells[i] = cell;
                // Found cards are blank tiles, face-up cards show their picture fitted into a
                // centred square, and the rest show the back with optional number.
                if (game.found[i]) { box(cell, 0xffffedc8, dp(6)); }
                else if (game.first == i || game.second == i) { box(cell, 0xffc18c30, dp(6)); RectF fitted = new RectF(cell); fitted.inset(dp(2), dp(2)); box(fitted, 0xfffff7df, dp(4)); float side = Math.min(fitted.width(), fitted.height()); float cx = fitted.centerX(), cy = fitted.centerY(); fitted.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2); c.drawBitmap(thumbs[game.cards[i]], null, fitted, paint); }
                else { box(cell, 0xffefbe49, dp(7)); RectF inner = new RectF(cell); inner.inset(dp(2), dp(2)); box(inner, 0xffffe69b, dp(5)); float unit = Math.min(cell.width(), cell.height()); text("Milas", cell.centerX(), cell.top + cell.height() * 0.16f, unit * 0.105f, ink); text("Bienen-Memory", cell.centerX(), cell.top + cell.height() * 0.28f, unit * 0.095f, ink); bee(cell.centerX(), cell.top + cell.height() * (showNumbers() ? 0.47f : 0.61f), unit * 0.25f); if(showNumbers()) text("" + game.label(i), cell.centerX(), cell.bottom - cell.height() * 0.08f, unit * 0.30f, ink); }
            }
            drawScores(x, y + h - footer, w, footer);
        }
        void crown(float cx,float by){fill(0xffe8ab13);Path p=new Path();p.moveTo(cx-dp(13),by+dp(6));p.lineTo(cx-dp(17),by-dp(7));p.lineTo(cx-dp(6),by-dp(1));p.lineTo(cx,by-dp(12));p.lineTo(cx+dp(6),by-dp(1));p.lineTo(cx+dp(17),by-dp(7));p.lineTo(cx+dp(13),by+dp(6));p.close();c.drawPath(p,paint);} 
        void drawScores(float x, float y, float w, float h) {
            // Without a collected pair age is Long.MAX_VALUE, so every animation is skipped.
            // progress runs from 0 to 1 over 650 ms: an age of 325 ms gives 0.5.
            long age = collectedAt == 0 ? Long.MAX_VALUE : SystemClock.uptimeMillis() - collectedAt; float progress = Math.min(1, age / 650f);
            // The pair message shows for 2300 ms after a collection, then the end or whose turn it
            // is.
            String status = age < 2300 ? playerName(collectedPlayer) + " hat ein Pärchen!" : game.complete() ? "Alle " + (game.cards.length/2) + " Pärchen gefunden!" : playerName(game.turn) + " ist dran"; float center = x + w / 2;
            text(status, center, y + dp(18), Math.min(dp(17), w / 24f), 0xff4a341e);
            // The same menu rectangle is placed in both modes, so hit testing uses whichever was
            // drawn last.
            menu.set(center-dp(24),y+dp(28),center+dp(24),y+dp(62)); box(menu,0xffffdf7c,dp(14)); text("☰",center,y+dp(54),dp(23),0xff4a341e);
            // The arrow is an arc from -65 to 220 degrees; its head sits at the 220-degree end,
            // with ux and uy the tangent there.
            restart.set(center - dp(24), y + dp(65), center + dp(24), y + dp(105)); box(restart, 0xffffdf7c, dp(14)); bee(center, restart.centerY() + dp(2), dp(10)); fill(0xff71501e); paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));RectF arrow=new RectF(center-dp(18),restart.centerY()-dp(17),center+dp(18),restart.centerY()+dp(17));c.drawArc(arrow,-65,285,false,paint);paint.setStyle(Paint.Style.FILL);float endX=center+dp(18)*(float)Math.cos(Math.toRadians(220));float endY=restart.centerY()+dp(17)*(float)Math.sin(Math.toRadians(220));float ux=-(float)Math.sin(Math.toRadians(220)),uy=(float)Math.cos(Math.toRadians(220));Path head=new Path();head.moveTo(endX+dp(3)*ux,endY+dp(3)*uy);head.lineTo(endX-dp(5)*ux-dp(4)*uy,endY-dp(5)*uy+dp(4)*ux);head.lineTo(endX-dp(5)*ux+dp(4)*uy,endY-dp(5)*uy-dp(4)*ux);head.close();c.drawPath(head,paint);
            for (int p = 0; p < 2; p++) {
                float cx = x + (p == 0 ? .23f : .77f) * w, pileY = y + h - dp(13), colWidth = Math.min(dp(88), .26f * w);
                // The crown only goes to a strictly higher score.
                if (game.scores[p] > game.scores[1 - p]) crown(cx, y + dp(34));
                // A name wider than 40 % of the width is scaled down: 200 px measured on a 400 px
                // width allows 160, so the size becomes 80 %.
                String name = playerName(p); float nameSize = dp(16); paint.setTextSize(nameSize); if (paint.measureText(name) > w * .40f) nameSize *= w * .40f / paint.measureText(name); text(name, cx, y + dp(59), nameSize, 0xff4a341e);
                // The pile grows 0.65 dp per coin; stacks[p] is the target of the flying cards.
                int coins = game.scores[p]; float depth = dp(.65f), top = pileY - dp(10) - coins * depth; stacks[p].set(cx - colWidth / 2, top, cx + colWidth / 2, pileY);
                if (coins == 0) { fill(0xffdabf87); c.drawRect(cx - colWidth / 2, pileY - dp(2), cx + colWidth / 2, pileY, paint); }
                // The newest coin of the collecting player drops into place while the cards fly over.
                for (int i = 0; i < coins; i++) { boolean flying = p == collectedPlayer && i == coins - 1; float ratio = flying ? progress : 1, coinY = pileY - i * depth - dp(7) - (1 - ratio) * dp(12); RectF coin = new RectF(cx - colWidth / 2, coinY, cx + colWidth / 2, coinY + dp(6)); box(coin, 0xffb88427, dp(2)); coin.inset(dp(1), dp(1)); box(coin, (i % 2 == 0) ? 0xffffd665 : 0xffffe8a0, dp(1)); }
                text("" + coins, cx, pileY - dp(3), dp(14), 0xff4a341e);
            }
            // Ease-out: eased = 1 - (1 - progress)², so progress 0.5 gives 0.75. Each card moves
            // from its cell centre to the pile top and shrinks from cell width to 28 dp; a card
            // with no drawn cell is skipped.
            if (age < 650) { float eased = 1 - (1 - progress) * (1 - progress); RectF target = stacks[collectedPlayer]; int[] flights = new int[]{flightA, flightB}; for (int fi = 0; fi < 2; fi++) { int card = flights[fi]; if (cells[card] == null) continue; RectF from = cells[card]; float fx = from.centerX() + (target.centerX() - from.centerX()) * eased, fy = from.centerY() + (target.top - from.centerY()) * eased; float size = from.width() * (1 - eased) + dp(28) * eased; c.drawBitmap(thumbs[game.cards[card]], null, new RectF(fx-size/2,fy-size/2,fx+size/2,fy+size/2), paint); } }
        // Redraws are requested only while the pair message or animation is still within its 2300
        // ms.
        if(age<2300)postInvalidateOnAnimation();
        }
        /**
         * All bee parts scale with s around the centre point.
         */
        void bee(float cx, float cy, float s) {
            fill(0xfffffff3); c.drawOval(cx - s * .50f, cy - s * .85f, cx + s * .10f, cy, paint); c.drawOval(cx, cy - s * .85f, cx + s * .65f, cy, paint);
            fill(0xfff6bc24); c.drawOval(cx - s, cy - s * .4f, cx + s, cy + s * .5f, paint); c.save(); c.clipRect(cx - s, cy - s * .4f, cx + s, cy + s * .5f); fill(0xff554025);
            c.drawRect(cx - s * .45f, cy - s * .5f, cx - s * .15f, cy + s * .60f, paint); c.drawRect(cx + s * .10f, cy - s * .5f, cx + s * .38f, cy + s * .60f, paint); c.restore();
            fill(0xff554025); c.drawCircle(cx + s * .65f, cy - s * .03f, s * .09f, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(s * .05f);
            c.drawArc(new RectF(cx + s * .48f, cy + s * .10f, cx + s * .86f, cy + s * .30f), 0, 160, false, paint); paint.setStyle(Paint.Style.FILL);
        }
        void drawGallery(float x, float y, float w, float h) {
            // fit scales the whole picture into the frame before zoom multiplies it; pan is
            // clamped before drawing and the picture is clipped to its frame.
            float panel=dp(72); picture.set(x+dp(12),y,x+w-dp(12),y+h-panel); if(original!=null){float fit=Math.min(picture.width()/original.getWidth(),picture.height()/original.getHeight());float pw=original.getWidth()*fit*zoom,ph=original.getHeight()*fit*zoom;clampPan();RectF dst=new RectF(picture.centerX()-pw/2+panX,picture.centerY()-ph/2+panY,picture.centerX()+pw/2+panX,picture.centerY()+ph/2+panY);c.save();c.clipRect(picture);c.drawBitmap(original,null,dst,paint);c.restore();}
            // The counter shows the photo number from 1; the centre label switches to reset once
            // zoom exceeds 1.05.
            float buttonY=y+h-dp(34);prev.set(x+dp(16),buttonY-dp(26),x+dp(90),buttonY+dp(26));next.set(x+w-dp(90),buttonY-dp(26),x+w-dp(16),buttonY+dp(26));reset.set(x+w/2-dp(95),buttonY-dp(26),x+w/2+dp(95),buttonY+dp(26));box(prev,0xffffdf7c,dp(14));box(next,0xffffdf7c,dp(14));box(reset,0xffffedb5,dp(14));text("‹",prev.centerX(),buttonY+dp(12),dp(38),0xff4a341e);text("›",next.centerX(),buttonY+dp(12),dp(38),0xff4a341e);text((photo+1)+" / 36 · "+(zoom>1.05?"Zoom zurück":"Mit Fingern zoomen"),reset.centerX(),buttonY+dp(5),dp(14),0xff4a341e);
        }
        final RectF[] stacks = new RectF[]{new RectF(), new RectF()};
        /**
         * Pinch zoom stays between 1 and 6 and pan is clamped again after each change.
         */
        ScaleGestureDetector scale = new ScaleGestureDetector(MainActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener(){@Override public boolean onScale(ScaleGestureDetector d){zoom=Math.max(1,Math.min(6,zoom*d.getScaleFactor()));clampPan();invalidate();return true;}});
        /**
         * The pan limit is half the overflow: an 800 px wide scaled image in a 400 px frame allows
         * ±200 px; at zoom 1 with a fitting image it is 0.
         */
        void clampPan(){if(original==null||picture.width()<=0)return;float fit=Math.min(picture.width()/original.getWidth(),picture.height()/original.getHeight());float maxX=Math.max(0,(original.getWidth()*fit*zoom-picture.width())/2),maxY=Math.max(0,(original.getHeight()*fit*zoom-picture.height())/2);panX=Math.max(-maxX,Math.min(maxX,panX));panY=Math.max(-maxY,Math.min(maxY,panY));}
        float lastX,lastY,startX,startY;boolean moved;int down=-1;float zoom=1,panX=0,panY=0;long collectedAt=0;
        // 100 menu, 101 previous, 102 next, 103 zoom reset, 104 restart; otherwise a card index or -1.
        int hit(float x,float y){if(menu.contains(x,y))return 100;if(!gallery&&restart.contains(x,y))return 104;if(gallery){if(prev.contains(x,y))return 101;if(next.contains(x,y))return 102;if(reset.contains(x,y))return 103;return -1;}for(int i=0;i<game.cards.length;i++)if(cells[i]!=null&&cells[i].contains(x,y))return i;return -1;}
        /**
         * A tap counts only without a second finger, movement under 10 dp, and the same target
         * under down and up. Previous adds 35 modulo 36, so photo 0 wraps to 35. Panning needs
         * zoom above 1 and a start inside the picture.
         */
        @Override public boolean onTouchEvent(MotionEvent e){float x=e.getX(),y=e.getY();if(gallery)scale.onTouchEvent(e);switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:lastX=startX=x;lastY=startY=y;moved=false;down=hit(x,y);return true;case MotionEvent.ACTION_MOVE:if(Math.hypot(x-startX,y-startY)>dp(10))moved=true;if(gallery&&zoom>1&&!scale.isInProgress()&&picture.contains(startX,startY)){panX+=x-lastX;panY+=y-lastY;clampPan();invalidate();}lastX=x;lastY=y;return true;case MotionEvent.ACTION_POINTER_DOWN:moved=true;return true;case MotionEvent.ACTION_CANCEL:down=-1;return true;case MotionEvent.ACTION_UP:if(!moved&&down==hit(x,y)){performClick();if(down==100)pin();else if(down==104&&!modal){handler.removeCallbacks(step);stopAudio();newGame(game.computer);}else if(gallery){if(down==101||down==102){photo=(photo+(down==101?35:1))%36;loadPhoto();save();invalidate();}else if(down==103){zoom=1;panX=panY=0;invalidate();}}else if(down>=0&&down<game.cards.length)tapCard(down);}down=-1;return true;}return true;}
        /**
         * Returning true after the superclass call keeps accessibility click handling consistent
         * with the custom touch code.
         */
        @Override public boolean performClick(){super.performClick();return true;}
    }
}
