/*
 * Keeps the ordered frame list of a project, the set of selected frame positions, a copy buffer
 * and one AudioManager slot per audio track, and turns each edit into callbacks to registered
 * listeners. UI code drives it through keyboard navigation (forwardSwitch and backSwitch, shaped
 * by the Shift and Ctrl flags), clicks (setCurrentIndexCell), copy and paste, delay changes and
 * deletion. Each of these updates the lists first and then fires the matching event so views can
 * redraw. Frames are addressed by their position in the list throughout, and the add, delete and
 * delay events mark the project as changed. The constructor registers the manager with
 * FolderMonitor, so an image file edited on disk is reloaded into its frame and reported to
 * FileChangedListeners.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.image.Image;

public class ContextManager implements FolderMonitor.FolderMonitorListener {
    // for audiotracks
    private AudioManager[] audioManagers = new AudioManager[Configs.AUDIO_TRACKS_COUNT];

    /**
     * Project frames in display order; a frame's position here is the index used by the selection,
     * the listeners and deletion.
     */
    private ArrayList<SnapshotModel> listSnapshot;
    private ArrayList<ContextManagerListener> listeners;
    private ArrayList<RecordWithPreviewListener> recordWithPreviewListeners;
    private ArrayList<FileChangedListener> fileChangedListeners;
    /**
     * Positions of selected frames in listSnapshot. setCurrentIndexCell sorts it ascending and the
     * arrow handlers extend it at either end, so paste and Shift-click treat the last element as
     * the highest selected frame.
     */
    private ArrayList<Integer> indexesSelectedCells;
    /**
     * Copy buffer filled by copyObject; insertCopyObjects reads it without clearing it, so one
     * copy can be pasted repeatedly.
     */
    private ArrayList<SnapshotModel> copyObject;
    /**
     * Unsaved-change flag: set to true by the add, delete and delay events, and read or reset only
     * through getStatusProject and setStatusProject.
     */
    private boolean changeContext;
    /**
     * Modifier state pushed in by the UI: Shift makes navigation and clicks extend the selection,
     * and Ctrl makes the arrows jump to the first or last frame.
     */
    private boolean isShiftPressed;
    private boolean isCtrlPressed;

    public ContextManager() {
        this.listSnapshot = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.recordWithPreviewListeners = new ArrayList<>();
        this.fileChangedListeners = new ArrayList<>();
        this.changeContext = false;
        this.indexesSelectedCells = new ArrayList<>();
        this.copyObject = new ArrayList<>();
        this.isShiftPressed = false;
        this.isCtrlPressed = false;
        // Registration lets fileModify be called for the file changes FolderMonitor reports.
        FolderMonitor.getInstance().addListener(this);
    }

    public void addListenerContextManager(ContextManagerListener listener) {
        // Null and an already registered listener are ignored, so each listener gets each event
        // once.
        if (!listeners.contains(listener) && listener != null)
            listeners.add(listener);
    }

    public void addFileChangedListener(FileChangedListener listener) {
        if (listener != null && !fileChangedListeners.contains(listener))
            fileChangedListeners.add(listener);
    }

    public void addRecordWithPreviewListener(RecordWithPreviewListener listener) {
        if (listener != null && !recordWithPreviewListeners.contains(listener))
            recordWithPreviewListeners.add(listener);
    }

    public void recordStartEvent(int trackIndex) {
        for (RecordWithPreviewListener lis : recordWithPreviewListeners) {
            lis.recordStart(trackIndex);
        }
    }

    public void recordStopEvent(int trackIndex) {
        for (RecordWithPreviewListener lis : recordWithPreviewListeners) {
            lis.recordStop(trackIndex);
        }
    }

    public void previewStartEvent() {
        for (RecordWithPreviewListener lis : recordWithPreviewListeners) {
            lis.previewStart();
        }
    }

    public void previewStopEvent() {
        for (RecordWithPreviewListener lis : recordWithPreviewListeners){
            lis.previewStop();
        }
    }

    /**
     * Only the first listener that is a TimelineController is asked; returns false when none is
     * registered.
     */
    public boolean stateAudioTimelineIsRecordWithPreviewEvent() {
        for (RecordWithPreviewListener lis : recordWithPreviewListeners) {
            if (lis instanceof TimelineController)
                return lis.stateAudioTimelineIsRecordWithPreview();
        }
        return false;
    }

    public boolean getStatusProject() {
        return changeContext;
    }

    public void setStatusProject(boolean status) {
        this.changeContext = status;
    }

    /**
     * Moves the selection one frame right. Without Shift, [2,3,4] in a 10-frame list becomes
     * [3,4,5]; with Shift it grows to [2,3,4,5]. Nothing moves once the highest selected index is
     * the last frame, but the selection event still fires. With Ctrl the selection jumps to the
     * last frame instead.
     */
    public void forwardSwitch() {
        if (listSnapshot.size() != 0) {
            if (isCtrlPressed) {
                swicthToLastFrame();
            } else if (indexesSelectedCells.size() != 0) {
                if (indexesSelectedCells.size() != 1) {
                    // Walking from the highest index down means the end-of-list check meets the
                    // top frame first, and each index steps up onto a value its upper neighbour
                    // has just left.
                    for (int i = indexesSelectedCells.size() - 1; i >= 0; i--) {
                        if (indexesSelectedCells.get(i) == listSnapshot.size() - 1)
                            break;
                        // Shift adds one index past the highest and stops, leaving the others in
                        // place.
                        if (isShiftPressed) {
                            indexesSelectedCells.add(indexesSelectedCells.get(i) + 1);
                            break;
                        }
                        indexesSelectedCells.set(i, indexesSelectedCells.get(i) + 1);
                    }
                } else {
                    // Already on the last frame, so the selection stays as it is.
                    if (indexesSelectedCells.get(0) == listSnapshot.size() - 1) {

                    } else {
                        if (isShiftPressed) {
                            indexesSelectedCells.add(indexesSelectedCells.get(0) + 1);
                        } else {
                            indexesSelectedCells.set(0, indexesSelectedCells.get(0) + 1);
                        }
                    }
                }
                SelectedCellsEvent(indexesSelectedCells);
            }
        }
    }

    public void setShiftStatePressed(boolean isPressed) {
        this.isShiftPressed = isPressed;
    }

    public void setCtrlStatePressed(boolean isPressed) {
        this.isCtrlPressed = isPressed;
    }

    public boolean getShiftStatePressed() {
        return isShiftPressed;
    }

    /**
     * Replaces the selection with frame 0; does nothing on an empty list.
     */
    private void swicthToFirstFrame() {
        if (listSnapshot.size() != 0) {
            indexesSelectedCells.clear();
            indexesSelectedCells.add(0,0);
            SelectedCellsEvent(indexesSelectedCells);
        }
    }
    private void swicthToLastFrame() {
        if (listSnapshot.size() != 0) {
            indexesSelectedCells.clear();
            indexesSelectedCells.add(0,listSnapshot.size()-1);
            SelectedCellsEvent(indexesSelectedCells);
        }
    }

    /**
     * Mirror of forwardSwitch: [2,3,4] becomes [1,2,3], or [1,2,3,4] with Shift, the new index
     * being inserted at the front to keep the list ascending. A selection already touching frame 0
     * does not move, and Ctrl jumps to the first frame.
     */
    public void backSwitch() {
        if (listSnapshot.size() != 0) {
            if (isCtrlPressed) {
                swicthToFirstFrame();
            } else if (indexesSelectedCells.size() != 0) {
                if (indexesSelectedCells.size() != 1) {
                    // Walking up from the lowest index lets each decrement land on a value just
                    // vacated by the frame below it.
                    for (int i = 0; i < indexesSelectedCells.size(); i++) {
                        if (indexesSelectedCells.get(i) == 0) {
                            break;
                        }
                        if (isShiftPressed) {
                            indexesSelectedCells.add(0, indexesSelectedCells.get(i) - 1);
                            break;
                        }
                        indexesSelectedCells.set(i, indexesSelectedCells.get(i) - 1);
                    }
                } else {
                    if (indexesSelectedCells.get(0) == 0) {

                    } else {
                        if (isShiftPressed) {
                            indexesSelectedCells.add(0, indexesSelectedCells.get(0) - 1);
                        } else {
                            indexesSelectedCells.set(0, indexesSelectedCells.get(0) - 1);
                        }
                    }
                }
                SelectedCellsEvent(indexesSelectedCells);
            }
        }
    }

    /**
     * The end index is exclusive: (4, 7) adds 4, 5 and 6. Indexes already selected are skipped.
     */
    private void insetIndexesWithGaps(int indexStart, int indexEnd) {
        for (int i = indexStart; i < indexEnd; i++)
            if (!indexesSelectedCells.contains(i))
                indexesSelectedCells.add(i);
    }


    /**
     * Builds a new SnapshotModel per selected position, carrying that frame's image, seqId and
     * delay.
     */
    public void copyObject() {
        copyObject.clear();
        System.out.println("CopyObject size " + copyObject.size() + " after clear CopyObject");
        for (int i : indexesSelectedCells) {
            SnapshotModel tmpModel = new SnapshotModel();
            tmpModel.setSnapshot(
                    listSnapshot.get(i).getSnapshotImage(),
                    listSnapshot.get(i).getSeqId(),
                    listSnapshot.get(i).getDelaySec());
            copyObject.add(tmpModel);
        }
        System.out.println("CopyObject size " + copyObject.size() + " after added model to CopyObject");
    }

    /**
     * Pastes new models made from the copy buffer after the last selected frame, so each paste
     * adds frames of its own. The selection must not be empty. When frames follow the insertion
     * point, they are taken off the end, the copies are appended, and the saved frames are
     * appended again behind them.
     */
    public void insertCopyObjects() {
        // Models are built again from the buffer, so the frames pasted this time are objects of
        // their own, apart from the buffer and from earlier pastes.
        ArrayList<SnapshotModel> pasted = new ArrayList<>();
        for (SnapshotModel snp : copyObject) {
            SnapshotModel model = new SnapshotModel();
            model.setSnapshot(snp.getSnapshotImage(), snp.getSeqId(), snp.getDelaySec());
            pasted.add(model);
        }
        int lastSelectIndex = indexesSelectedCells.get(indexesSelectedCells.size() - 1);
        System.out.println("Index lastSelected - " + lastSelectIndex + " in insertCopyObject");
        int indexStartDelete = lastSelectIndex + 1;
        System.out.println("Index startDelete - " + indexStartDelete + " in insertCopyObject");
        System.out.println("Size listSnapshot - " + listSnapshot.size() + " in insertCopyObject");
        boolean needReselect = false;
        // True only when the last selected frame is the final frame; that case takes the append
        // branch and keeps the selection.
        if (lastSelectIndex == listSnapshot.size() - 1)
            needReselect = true;
        if (lastSelectIndex >= listSnapshot.size() - 1) {
            addObjectsToList(pasted);
        } else {
            // Example: with 6 frames and 2 as the last selected, frames 3 to 5 are saved and
            // removed from the end, the copies are appended, and then frames 3 to 5 follow them
            // with new seqIds.
            ArrayList<SnapshotModel> tempList = new ArrayList<>();
            for (int i = lastSelectIndex + 1; i < listSnapshot.size(); i++) {
                tempList.add(listSnapshot.get(i));
            }
            System.out.println("Size tempList - " + tempList.size() + " in insertCopyObject");
            while (listSnapshot.size() - 1 != lastSelectIndex) {
                // Removal goes through deleteSnapshot, so listeners see each trailing frame
                // deleted and later added again, and its image file name is passed to
                // ProjectLoaderManager.deleteImageFile.
                deleteSnapshot((listSnapshot.size() - 1));
            }
            System.out.println("Size deleteSnapshot - " + (listSnapshot.size() - (lastSelectIndex) - 1) + " in insertCopyObject");
            addObjectsToList(pasted);
            addObjectsToList(tempList);
            if (!needReselect) {
                // Resets the selection to the last originally selected frame, not to the pasted
                // frames; with Shift held it is extended instead.
                setCurrentIndexCell(lastSelectIndex);
            }
            System.out.println("Size listSnapshot - " + listSnapshot.size() + " in insertCopyObject");
        }
        RecalculateWidthEvent();
    }

    /**
     * Each model gets the seqId one above the current last frame's and fires SnapshotAddedEvent,
     * so listSnapshot must not be empty. Example: a last seqId of 7 gives two models 8 and 9.
     */
    private void addObjectsToList(ArrayList<SnapshotModel> objects) {
        for (SnapshotModel snp : objects) {
            int lastId = listSnapshot.get(listSnapshot.size() - 1).getSeqId();
            lastId++;
            snp.changeId(lastId);
            listSnapshot.add(snp);
            SnapshotAddedEvent(listSnapshot.get(listSnapshot.size()-1));
        }
    }

    /**
     * Click handler: without Shift the selection becomes just newIndex; negative indexes are
     * ignored.
     */
    public void setCurrentIndexCell(int newIndex) {
        if (newIndex >= 0) {
            if (!isShiftPressed) {
                indexesSelectedCells.clear();
                indexesSelectedCells.add(newIndex);
            } else {
                // With Shift the range runs from the last selected element to newIndex. From [3],
                // a Shift-click on 7 adds 4 to 7 and one on 1 adds 1 and 2; already selected
                // indexes are skipped, then the list is sorted. With an empty selection Shift adds
                // nothing.
                if (indexesSelectedCells.size() != 0) {
                    int previousIndex = indexesSelectedCells.get(indexesSelectedCells.size()-1);
                    if ((Math.abs(newIndex - previousIndex)) == 1) {
                        if (!indexesSelectedCells.contains(newIndex))
                            indexesSelectedCells.add(newIndex);
                    } else {
                        if (newIndex > previousIndex) {
                            insetIndexesWithGaps(previousIndex + 1, newIndex + 1);
                        } else {
                            insetIndexesWithGaps(newIndex, previousIndex);
                        }
                    }
                }
                Collections.sort(indexesSelectedCells);
            }
            SelectedCellsEvent(indexesSelectedCells);
        }
    }

    /**
     * Returns the live list, so callers see and can alter the same selection this manager works
     * on.
     */
    public ArrayList<Integer> getIndexesSelectedCells() {
        return indexesSelectedCells;
    }


    /**
     * idItems are list positions, not seqIds. Each changed frame fires ChangeDelayEvent, and the
     * width recalculation fires once after all of them.
     */
    public void changeDelayData(ArrayList<Integer> idItems, double newDelay) {
        for (int i = 0; i < idItems.size(); i++) {
            int id = idItems.get(i);
            if (listSnapshot.contains(listSnapshot.get(id))) {
                listSnapshot.get(id).changeDelay(newDelay);
                ChangeDelayEvent(id, newDelay);
            }
        }
        RecalculateWidthEvent();
    }

    /**
     * Returns null for a position outside 0 to size-1.
     */
    public SnapshotModel getItemByIndex(int idItem) {
        if (idItem >= 0 && idItem < listSnapshot.size()) {
            if (listSnapshot.contains(listSnapshot.get(idItem)))
                return listSnapshot.get(idItem);
        }
        return null;
    }

    /**
     * Listeners are told before removal, while index still names this frame; the frame's image
     * file name then goes to ProjectLoaderManager for deletion.
     */
    private void deleteSnapshot(int index) {
        DeleteSnapshotByIdEvent(index);
        ProjectLoaderManager.getInstance().deleteImageFile(listSnapshot.get(index).getSnapshotName());
        listSnapshot.remove(index);
    }

    public void deleteSelectedSnapshot() {
        // Distinct in-range positions are gathered, then deleted from highest to lowest so that
        // each removal leaves the lower positions valid: [2,5] deletes 5 first, then 2.
        ArrayList<Integer> setToDel = new ArrayList<>();
        for (int i = indexesSelectedCells.size() - 1; i >= 0; i--) {
            int index = indexesSelectedCells.get(i);
            if (index >= 0 && index < listSnapshot.size()) {
                if (!setToDel.contains(index))
                    setToDel.add(index);
            }
        }
        Collections.sort(setToDel);
        Collections.reverse(setToDel);
        for (Integer idx : setToDel) {
            deleteSnapshot(idx);
        }
        if (listSnapshot.size() != 0) {
            // The selection still holds the old positions. Its first entry becomes the new
            // selection, clamped to the last frame when it now lies past the end: deleting [3,4]
            // from 5 frames leaves 3, so 3 is clamped to 2.
            int minIndex = indexesSelectedCells.get(0);
            if (minIndex >= listSnapshot.size())
                setCurrentIndexCell(listSnapshot.size() - 1);
            else
            setCurrentIndexCell(minIndex);
        } else {
            indexesSelectedCells.clear();
        }
        RecalculateWidthEvent();
    }

    /**
     * Unlike deleteSnapshot, this removes the frame without deleting its image file, and only
     * checks that idItem is not negative.
     */
    public void deleteSnapshotById(int idItem) {
        if (idItem >= 0) {
            DeleteSnapshotByIdEvent(idItem);
            listSnapshot.remove(idItem);
            // When the removed frame was the last one, backSwitch steps the selection back one
            // frame. Otherwise the first selected position is selected again, which needs a
            // non-empty selection.
            if (idItem == listSnapshot.size()) {
                backSwitch();
            } else {
                setCurrentIndexCell(indexesSelectedCells.get(0));
            }
            RecalculateWidthEvent();
        }
    }

    /**
     * Sums each getDelaySec value. ExportManager treats this total as seconds.
     */
    public double getTotalDelayInSecond() {
        double sum = 0;
        for (SnapshotModel snapshotModel : listSnapshot) {
            sum += snapshotModel.getDelaySec();
        }
        return sum;
    }


    /**
     * Fires AudioAddedEvent with the track's files only when it has any; the slot must already be
     * filled by setAudioManager.
     */
    public void setAudioTimeline(int trackIndex) {
        if (audioManagers[trackIndex].getPathToFiles().size() != 0)
            AudioAddedEvent(trackIndex, audioManagers[trackIndex].getPathToFiles());
    }
    public void setAudioManager(int trackIndex, AudioManager manager) {
        if(manager!=null)
            audioManagers[trackIndex] = manager;
    }
    public AudioManager getAudioManager(int trackIndex){
        return audioManagers[trackIndex];
    }
    /**
     * Every audio slot must be set, since each one is cleared. The selection, the copy buffer and
     * the changed flag are left as they are.
     */
    public void clearData() {
        listSnapshot.clear();
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++)
            audioManagers[i].clear();
        ClearDataEvent();
    }

    public ArrayList<SnapshotModel> getListSnapshot() {
        return listSnapshot;
    }

    /**
     * Unlike pasted frames, the model keeps the seqId it came with.
     */
    public void addDataToList(SnapshotModel newData) {
        listSnapshot.add(newData);
        SnapshotAddedEvent(newData);
        RecalculateWidthEvent();
    }

    /**
     * The event methods notify listeners in registration order; those that edit frames also set
     * changeContext.
     */
    private void ChangeDelayEvent(int idItem, double newDelay) {
        for (ContextManagerListener lis : listeners) {
            lis.changeDelay(newDelay, idItem);
        }
        changeContext = true;
    }
    public void SnapshotAddedEvent(SnapshotModel newData) {
        for (ContextManagerListener lis : listeners) {
            lis.snapshotAdded(newData);
        }
        changeContext = true;
    }

    public void ClearDataEvent() {
        for (ContextManagerListener lis : listeners) {
            lis.clearData();
        }
    }
    /**
     * Passes the live selection list, always with isSelected true.
     */
    private void SelectedCellsEvent(ArrayList<Integer> indexesCells) {
        for (ContextManagerListener lis : listeners) {
            lis.setSelectedIndexes(indexesCells, true);
        }
    }

    private void DeleteSnapshotByIdEvent(int idItem) {
        for (ContextManagerListener lis : listeners) {
            lis.deleteSnapshotById(idItem);
        }
        changeContext = true;
    }

    private void AudioAddedEvent(int trackIndex, ArrayList<File> files) {
        for (ContextManagerListener lis : listeners) {
            lis.audioAdded(trackIndex, files);
        }
    }

    private void RecalculateWidthEvent() {
        for (ContextManagerListener lis : listeners) {
            lis.recalculateWidthAudioTimeline();
        }
    }

    private void ImageModifiedEvent(SnapshotModel snapshotModel) {
        for (FileChangedListener lis : fileChangedListeners) {
            lis.imageModified(snapshotModel);
        }
    }

    @Override
    public void fileModify(Path path) {
        // Matches by file name only, so every frame whose snapshot name equals the changed file
        // gets the reloaded image. An image that fails to load (null) leaves the frame unchanged
        // and sends no event.
        for (SnapshotModel snp : listSnapshot) {
            String name = path.getFileName().toString();
            if (name.equals(snp.getSnapshotName())) {
                Image image = Utils.getInstance().loadImage(path);
                if (image!=null) {
                    snp.changeSnapshot(image);
                    ImageModifiedEvent(snp);
                }
            }
        }
    }

    /**
     * Callbacks address frames by their position in listSnapshot at the time of the call.
     */
    public interface ContextManagerListener {
        void setSelectedIndexes(ArrayList<Integer> indexesCells, boolean isSelected);

        void changeDelay(double newDelay, int idItem);

        void snapshotAdded(SnapshotModel newData);

        void clearData();

        void deleteSnapshotById(int idItem);

        void recalculateWidthAudioTimeline();

        void audioAdded(int trackIndex, ArrayList<File> files);
    }

    public interface RecordWithPreviewListener {
        void recordStart(int trackIndex);
        void recordStop(int trackIndex);
        void previewStart();
        void previewStop();
        boolean stateAudioTimelineIsRecordWithPreview();
    }

    public interface FileChangedListener {
        void imageModified(SnapshotModel snapshotModel);
    }
}
