/*
 * Crash handler for Dart crashes: assemble lets the base class fill the event, then builds a
 * Header from the context, runs the listed Header calls in order, attaches it and passes it to
 * ReportUtils.fillHeader.
 */
package unnamed;

import android.content.Context;

import com.apm.insight.CrashType;
import com.apm.insight.entity.Header;

class DartCrashReporter extends BaseCrashHandler {

    DartCrashReporter(Context context, ReportConfig config, ReportSettings settings) {
        super(CrashType.DART, context, config, settings);
    }

    @Override
    public CrashEvent assemble(CrashEvent event) {
        event = super.assemble(event);

        // The header is rebuilt from the context on every assemble call, so each event gets its
        // own header.
        Header header = Header.a(context);
        Header.c(header);
        Header.i(header);
        header.l();
        header.n();
        header.p();
        event.setHeader(header);
        ReportUtils.fillHeader(event, header, crashType);

        return event;
    }

}
