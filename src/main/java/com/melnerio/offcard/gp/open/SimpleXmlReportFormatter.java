/*
 * Builds and saves XML reports: getParentElement creates a new document whose root holds a
 * ReportInfo element with the version and current date and time. Callers then add their report
 * elements under that root, and save writes the document to a file named from card life cycle data
 * and a timestamp. Only the XML format is accepted.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SimpleXmlReportFormatter
    implements IReportFormatter
{
    public static final String DefaultRootName = "JLoadReport";
    public static final String DefaultVersionInfo = "3.0";
    public static final String DefaultFormat = "xml";

    private String _rootName;
    private String _versionInfo;

    public SimpleXmlReportFormatter()
    {
        _rootName = DefaultRootName;
        _versionInfo = DefaultVersionInfo;
    }

    public SimpleXmlReportFormatter(String rootName, String versionInfo)
    {
        _rootName = Util.assign(rootName, DefaultRootName);
        _versionInfo = Util.assign(versionInfo, DefaultVersionInfo);
    }

    /**
     * The name is the root name, ROM data, then fabrication date, serial number and batch id run
     * together, then date and time, with underscores between these parts; bytes are printed
     * without separators.
     */
    protected String getDefaultFileName(GpCardProductionLifeCycleData lifeCycleData, String dir, String extension)
    {
        // One Date supplies both the date and the time, so the two parts always come from the same
        // moment.
        Date now = new Date();
        BasicBytesFormatter bytesFormatter = new BasicBytesFormatter();
        bytesFormatter.setSeparator("");
        StringBuffer fileName = new StringBuffer(_rootName).append("_");
        fileName.append(lifeCycleData.getRomData().toString(bytesFormatter)).append("_");
        fileName.append(lifeCycleData.getIcFabricationDateData().toString(bytesFormatter));
        fileName.append(lifeCycleData.getIcSerialNumberData().toString(bytesFormatter));
        fileName.append(lifeCycleData.getIcBatchIdentifierData().toString(bytesFormatter)).append("_");
        // Date and time use underscores, so no colon appears in the file name.
        fileName.append(new SimpleDateFormat("yyyy_MM_dd").format(now)).append("_");
        fileName.append(new SimpleDateFormat("HH_mm_ss").format(now));
        // The extension is added only when it is non-empty, and a null dir gives a path relative
        // to the current directory.
        if (extension!=null && extension.length()>0) {
            fileName.append(".").append(extension);
        }
        return new File(dir, fileName.toString()).getPath();
    }

    public Element getParentElement()
    {
        // create document
        Document document;
        try {
            // The root name is placed into the XML text as it is, so it must be a valid element
            // name.
            document = Util.Dom.createDocument(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<" + _rootName + "/>"
            );
        } catch (XmlLoadException ex) {
            // A load failure becomes an unchecked RuntimeException carrying only the message.
            throw new RuntimeException(ex.getMessage());
        }
        Element root = document.getDocumentElement();
        Element report = Util.Dom.createElementNs(root, "ReportInfo");
        report.setAttribute("Version", _versionInfo);
        Date now = new Date();
        report.setAttribute("Date", new SimpleDateFormat("yyyy-MM-dd").format(now));
        report.setAttribute("Time", new SimpleDateFormat("HH:mm:ss").format(now));
        // ReportInfo is added as the first child of the root.
        root.appendChild(report);
        return root;
    }

    public String save(Document document, String format, GpCardProductionLifeCycleData lifeCycleData)
        throws XmlSaveException
    {
        // A null, empty or case-insensitive "xml" format is accepted; the file is always written
        // to the current directory with an xml extension, and "xml" is returned.
        if (format==null || format.length()==0 || "xml".equalsIgnoreCase(format)) {
            Util.Dom.saveDocument(document, getDefaultFileName(lifeCycleData, null, "xml"));
            return DefaultFormat;
        } else {
            // Any other format fails before anything is written.
            throw new XmlSaveException("unsupported report format", null);
        }
    }

}
