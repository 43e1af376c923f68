/*
 * Shows one note attached to a bookmark position, lets the user edit it, and keeps the local
 * database and a web service in step. onCreate loads the position and, when a "noteId" extra is
 * present, the existing note through ORMLite DAOs. changeModes switches the widgets between
 * editing and read-only viewing. On save, the change is first applied locally through the current
 * Book. A background thread then sends a create, set or remove request. A create reply writes the
 * server's note id into both the note and position rows. The back key returns to the reading
 * screen for the same position.
 */
package com.brarenor.cbdreader.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequestInterface;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Position;
import com.brarenor.cbdreader.R;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteController extends Activity implements View.OnClickListener, CBDWebServiceRequestInterface, TextWatcher {

    /**
     * Used only for the remaining-characters counter.
     */
    private static final int MAXCHARS = 500;
    private static final int EDITMODE = 1;
    private static final int VIEWMODE = 2;

    /**
     * Starts as EDITMODE, and changeModes ignores a request for the current mode. The first
     * changeModes(EDITMODE) for a new note therefore leaves the widgets in their layout state.
     */
    private int mode = EDITMODE;
    /**
     * True until an existing note is loaded or a new note is saved. Cleared again to true after a
     * delete. It decides whether a save creates or updates a note.
     */
    private boolean newNoteFlag = true;

    private EditText noteEditText;
    private TextView noteLengthCounter;
    private Button saveNoteButton;
    private Button cancelNoteButton;
    private Button editNoteButton;
    
    private Position position;
    private Note note;
    private Book readingBook;
    
    private InputMethodManager keyboardManager;

    private Dao<Position, Integer> positionDao;
    private Dao<Note, Integer> noteDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        CBDReader application = (CBDReader) getApplication();
        
        try {
            // A missing extra gives -1, which is passed to queryForId unchanged.
            int positionID = intent.getIntExtra("bookmarkPositionId", -1);
            positionDao = application.dbh.getPositionDao();

            position = positionDao.queryForId(positionID);

            noteDao = application.dbh.getNoteDao();

            note = new Note();
            if (intent.hasExtra("noteId")) {
                int noteId = intent.getExtras().getInt("noteId");

                // Only a SQLException or ParseException is caught here, and either leaves note as
                // a blank Note.
                note.loadNoteWithNoteId(noteId, this, noteDao);

                newNoteFlag = false;
            }
        } catch (SQLException e) {
        } catch (ParseException e) {
        }

        // The ids have been read, so the activity's intent is replaced by an empty one without
        // extras.
        setIntent(new Intent());
        
        setContentView(R.layout.notecontroller_view);
        
        noteEditText = (EditText) findViewById(R.id.new_note_editText);
        noteLengthCounter = (TextView) findViewById(R.id.char_counter);
        saveNoteButton = (Button) findViewById(R.id.save_note_button);
        editNoteButton = (Button) findViewById(R.id.edit_note_button);
        cancelNoteButton = (Button) findViewById(R.id.cancel_note_button);
        
        saveNoteButton.setOnClickListener(this);
        editNoteButton.setOnClickListener(this);
        cancelNoteButton.setOnClickListener(this);
        
        // The Book is what gets the local create, update and delete calls for notes.
        readingBook = Book.getCurrentBook(this);
        
        keyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //keep the remaining character count up to date
        noteEditText.addTextChangedListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // A new note forces the soft keyboard open. An existing note is shown read-only with its
        // stored text.
        if(newNoteFlag) {
            //start keyboard
            keyboardManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            
            changeModes(EDITMODE);
        }
        else { //old note
            noteEditText.setText(note.text);
            changeModes(VIEWMODE);
        }
        

        super.onResume();
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden whenever the activity pauses, including when it goes to the
        // reading screen.
        keyboardManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
        
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back is consumed, so the default handling does not run. The reading screen is brought
        // forward instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            launchReadingView(position);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
    
    
    //Methods to change between note modes
    private void changeModes(int mode) {
        if(this.mode != mode) {
            this.mode = mode;
            switch(this.mode) {
                case EDITMODE:
                    noteEditText.setEnabled(true);
                    
                    editNoteButton.setVisibility(Button.GONE);
                    saveNoteButton.setVisibility(Button.VISIBLE);
                    cancelNoteButton.setVisibility(Button.VISIBLE);
                    
                    noteLengthCounter.setVisibility(TextView.VISIBLE);
                    
                    noteEditText.requestFocus();
                    keyboardManager.showSoftInput(noteEditText, 0);
                    // The cursor moves to the end of any existing text, so editing continues from
                    // the end.
                    if(noteEditText.getText().length() > 0) {
                        noteEditText.setSelection(noteEditText.getText().length());
                    }
                    break;
                case VIEWMODE:
                    noteEditText.clearFocus();
                    noteEditText.setEnabled(false);
                    
                    saveNoteButton.setVisibility(Button.GONE);
                    cancelNoteButton.setVisibility(Button.GONE);
                    
                    noteLengthCounter.setVisibility(TextView.GONE);
                    
                    editNoteButton.setVisibility(Button.VISIBLE);
                    
                    keyboardManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
                    break;
                default:
            }
        }
    }
    
    private void launchReadingView(Position p) {
        Intent readingView = new Intent(this, ReadingController.class);

        readingView.putExtra("from", ProcessIntentRequestType.NOTE);
        readingView.putExtra("positionId", p.id);

        // With REORDER_TO_FRONT, an existing reading activity is moved to the front and not
        // recreated. SINGLE_TOP delivers the extras to it when it is already on top.
        NoteController.this.startActivity(readingView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
    
    private boolean isThereText() {
        // Text with no letter or digit of any script, such as "  ...!", is cleared from the field
        // and then counts as empty.
        Pattern pattern = Pattern.compile("^[^\\p{L}\\p{N}]*$");
        Matcher match = pattern.matcher(noteEditText.getText().toString());
        if(match.matches()) {
            noteEditText.setText("");
        }
        
        return (noteEditText.getText().length() > 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_note_button:
                changeModes(EDITMODE);
                break;
            case R.id.save_note_button:
                // Save has four outcomes: text on a new note creates it, text on an existing note
                // updates it, empty text on an existing note deletes it, and empty text on a new
                // note only returns to view mode.
                if(isThereText()) {
                    //save textInput in note model
                    String newText = noteEditText.getText().toString();
                    if(newNoteFlag) {
                        // A fresh Note is tied to the current position's id before it is stored
                        // locally.
                        note = new Note();
                        note.load(position.id, newText);
                        readingBook.createNote(note);

                        //create new Note
                        Thread executeCreateNoteRequestThread = new Thread (new Runnable() {
                            @Override
                            public void run() {
                                executeCreateNoteRequest();
                            }
                        });
                        executeCreateNoteRequestThread.start();
                        
                        // Set right after the thread starts, so a second save before the server
                        // replies goes down the update path.
                        newNoteFlag = false;
                    }
                    else {
                        note.text = newText;
                        readingBook.updateNote(note);

                        Thread executeSetNoteRequestThread = new Thread (new Runnable() {
                            @Override
                            public void run() {
                                executeSetNoteRequest();
                            }
                        });
                        executeSetNoteRequestThread.start();
                    }
                }
                else if(!newNoteFlag) {
                    //delete note from DB
                    readingBook.deleteNote(note);

                    Thread executeRemoveNoteRequestThread = new Thread (new Runnable() {
                        @Override
                        public void run() {
                            executeRemoveNoteRequest();
                        }
                    });
                    executeRemoveNoteRequestThread.start();

                    // After a delete the screen counts as a new note again, so the next save with
                    // text creates one.
                    newNoteFlag = true;
                }
                changeModes(VIEWMODE);
                break;
            case R.id.cancel_note_button:
                if(note != null) {
                    //revert note text to previous
                    noteEditText.setText(note.text);
                }
                else {
                    //clear previous edit text
                    noteEditText.setText("");
                }
                
                changeModes(VIEWMODE);
                break;
        }
    }
    
    private void executeCreateNoteRequest() {
        SharedPreferences preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);

        // Without a stored device token, the literal "none" is sent.
        String deviceToken = preferences.getString("deviceToken", "none");

        CBDWebServiceRequest createNote = new CBDWebServiceRequest(CBDReaderWebRequestType.CREATE_NOTE, this);
        // The argument order is book id, part id, element number, device token. The set and remove
        // requests use note id, book id, device token instead.
        createNote.requiredArguments = new String[]{position.bookId, position.partId, String.valueOf(position.elementNumber), deviceToken};

        createNote.parameters.put("note", note.text);
        // Each request carries the current Book and has isPendingWebServiceRequestEnabled set to
        // true.
        createNote.book = readingBook;
        createNote.isPendingWebServiceRequestEnabled = true;

        createNote.execute();
    }

    private void executeSetNoteRequest() {
        SharedPreferences preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);

        String deviceToken = preferences.getString("deviceToken", "none");

        CBDWebServiceRequest setNote = new CBDWebServiceRequest(CBDReaderWebRequestType.SET_NOTE, this);
        setNote.requiredArguments = new String[]{note.noteId+"", position.bookId, deviceToken};

        setNote.parameters.put("note", note.text);
        setNote.book = readingBook;
        setNote.isPendingWebServiceRequestEnabled = true;

        setNote.execute();
    }

    private void executeRemoveNoteRequest() {
        SharedPreferences preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);

        String deviceToken = preferences.getString("deviceToken", "none");

        CBDWebServiceRequest removeNote = new CBDWebServiceRequest(CBDReaderWebRequestType.REMOVE_NOTE, this);
        removeNote.requiredArguments = new String[]{note.noteId+"", position.bookId, deviceToken};

        removeNote.book = readingBook;
        removeNote.isPendingWebServiceRequestEnabled = true;

        removeNote.execute();

        //update position objects and update note objects
        note = new Note();
        position.noteId = 0; //set to zero here because we are passed the reference so we don't need to read again
        readingBook.updateBookmark(position);
    }

    @Override
    public void didHearBackFromWebServiceRequest(JSONObject response, CBDReaderWebRequestType requestType, String error) {
        // Only successful CREATE_NOTE replies are handled; set and remove replies and all errors
        // are ignored.
        if((error == null) && (requestType == CBDReaderWebRequestType.CREATE_NOTE)) {
            try {
                int noteId = 0;
                // A null response leaves noteId at 0, and that 0 is still written to both rows.
                if(response != null) {
                    noteId = response.getInt("note_id");
                }

                note.noteId = noteId;
                // The note row is updated before the position, so the position's note id refers to
                // a stored note.
                noteDao.update(note);

                //create what becomes our foreign key (note_id)
                position.noteId = noteId; //if noteId == 0, then this failed on the server
                positionDao.update(position);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The counter shows MAXCHARS minus the current length; 12 typed characters display "488".
        int charCount = MAXCHARS - s.toString().length();
        noteLengthCounter.setText(charCount+"");
    }
}
