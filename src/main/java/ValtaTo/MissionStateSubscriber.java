package ValtaTo;

/**
 * Receivers of mission start and finish notifications.
 */
public interface MissionStateSubscriber {                                   //classes implementing MissionStateSubscriber must implement this methods
    void missionStarted();
    void missionFinished();
}
