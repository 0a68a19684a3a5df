package com.talnotor.sublimemusicmanager.file_actions;

import android.content.Context;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.model.MediaEntity;

import java.util.List;

/**
 * Base class for defining actions that happen when a user generates an intent
 * such as viewing info, playing a file, etc.
 */

public class FileAction {

    /**
     * Subclasses call this when their work is done.
     */
    public interface OnActionCompletedListener {
        void onActionCompleted(int actionCode);
    }

    private String name;
    private int icon;
    private Context context;
    private FileManager fileManager;
    private OnActionCompletedListener mListener;
    private int actionCode;
    private String infoText;
    /**
     * This flag is not set by the constructor. It stays false unless setSingularOnly is called.
     */
    private boolean isSingularOnly = false;
    private boolean isFileOnly = false;

    /**
     * Constructor for FileAction object. Defines code, link to context and FileManager, and info text.
     * @param actionCode
     * @param context
     * @param fileManager
     * @param mListener
     * @param name
     * @param infoText
     */
    public FileAction(int actionCode, Context context, FileManager fileManager,
                      OnActionCompletedListener mListener, String name, String infoText,
                      int icon, boolean isFileOnly) {
        // fileManager may be null, which the delete, select and send actions all pass.
        this.actionCode = actionCode;
        this.context = context;
        this.fileManager = fileManager;
        this.mListener = mListener;
        this.name = name;
        this.infoText = infoText;
        this.icon = icon;
        this.isFileOnly = isFileOnly;
    }

    /**
     * Validates that the execution of FileAction is proper. Default
     * implementation is to return true.
     * @param file
     * @return
     */
    public boolean validate(MediaEntity file) {
        return true;
    }

    /**
     * Executes the action on the given files. Default implementation does nothing.
     *
     * @param fileList
     */
    public void executeAction(List<MediaEntity> fileList) {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public OnActionCompletedListener getmListener() {
        return mListener;
    }

    public void setmListener(OnActionCompletedListener mListener) {
        this.mListener = mListener;
    }

    public int getActionCode() {
        return actionCode;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public boolean isSingularOnly() {
        return isSingularOnly;
    }

    public void setSingularOnly(boolean singularOnly) {
        isSingularOnly = singularOnly;
    }

    public boolean isFileOnly() {
        return isFileOnly;
    }

    public void setFileOnly(boolean fileOnly) {
        isFileOnly = fileOnly;
    }
}
