/* Stand-in for the treasury framework's shared constants: the numeric constant the project uses. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
