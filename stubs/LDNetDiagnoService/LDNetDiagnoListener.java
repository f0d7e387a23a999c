/*
 * Stand-in for the LDNetDiagnoService library (third-party, not served): the listener the
 * network check plugin implements.
 */
package LDNetDiagnoService;

public interface LDNetDiagnoListener {
  void OnNetDiagnoUpdated(String log);

  void OnNetDiagnoFinished(String log);
}
