package net.ralrolin.scmi.clearcase;

import java.io.IOException;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.utils.ProcessInputStream;

import org.apache.log4j.Logger;

public class ClearcaseUtils {
	private static final Logger LOGGER = Logger.getLogger(ClearcaseUtils.class);

	/* TODO: i18n - this will only log/state the I/O error in english */
	public static ScmiException mapCleartoolException(IOException e) {
		// Only exceptions raised by the tool carry a cleartool message. Any other I/O error keeps
		// its own message and maps to GENERAL_ERROR.
		if (!ProcessInputStream.isExceptionFromTool(e)) {
			LOGGER.warn("mapCleartoolException called with non-Cleartool exception: " + e.getMessage(),
					e);
			return new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage());
		}

		// The exception carries an error message returned by cleartool.
		String cleartoolError = ProcessInputStream.getToolMsg(e);
		return new ScmiException(ErrorType.INTERNAL_ERROR, "Internal error returned by cleartool: "
				+ cleartoolError);
	}
}
