/*
 * Callbacks from ParametersManager for the completed list and for each received parameter reply.
 */
package ValtaTo;

import java.util.List;

public interface ParametersTuningSubscriber  {
    void allParamsReceived(List<ParametersManager.Parameter> paramsList);
    void paramValueReceived(ParametersManager.Parameter param);
}
