// Stand-in for the DIF host framework: names of request parameters the controller must not escape.
package pt.bratevex.dif.controller.interfaces;

import java.util.List;

public interface IDIFTrustedParameters {

	List<String> getTrustedParameters();
}
