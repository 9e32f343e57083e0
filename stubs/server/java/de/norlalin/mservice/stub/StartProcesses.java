// Stand-in for the app's backend, written from the app's requests: the processes of the app's start
// flow and background updates (region list, tariff version and downloads, news, ticket store,
// organisation features). Reply element names: stubs/server/PROTOCOL.md.
package de.norlalin.mservice.stub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

final class StartProcesses {

    private StartProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("generic.ListOrganisationProzess", StartProcesses::listOrganisations);
        handlers.put("generic.TarifVersionProzess", StartProcesses::tarifVersion);
        handlers.put("generic.DownloadProzess", StartProcesses::download);
        handlers.put("web.ManageNewsProcess", StartProcesses::manageNews);
        handlers.put("generic.SyncTicketStoreProzess", StartProcesses::syncTicketStore);
        handlers.put("web.FetchOrganisationFeaturesProcess", StartProcesses::organisationFeatures);
    }

    static void listOrganisations(Call call) {
        StubState state = MserviceStub.getState();
        call.add("<organisations>");
        for (StubState.Organisation org : state.organisations.values()) {
            call.add("<organisation>").element("orgId", org.id).element("version", org.getVersion())
                    .element("regURL", state.baseUrl + "/register.flow");
            for (String name : new String[] {"name", "isExternal", "assortmentDescr", "listToShowIn"}) {
                call.element(name, org.entry.getOrDefault(name, ""));
            }
            call.add("</organisation>");
        }
        call.add("</organisations>");
    }

    /** {@code <getVersion kvpId="K"/>}: the version of the region's tariff. */
    static void tarifVersion(Call call) {
        StubState.Organisation org = organisation(call, call.getRequestElement().getAttribute("kvpId"));
        if (org != null) {
            call.add("<tarifVersion kvpId=\"" + org.id + "\">").add(Call.escape(org.getVersion())).add("</tarifVersion>");
        }
    }

    static void download(Call call) throws IOException {
        Element request = call.getRequestElement();
        StubState.Organisation org = organisation(call, request.getAttribute("kvpId"));
        if (org == null) {
            return;
        }
        String kvp = " kvpId=\"" + org.id + "\"";
        switch (request.getNodeName()) {
            case "downloadTarife":
                call.add("<tarif" + kvp + ">").add(Call.escape(org.tarif)).add("</tarif>");
                break;
            case "downloadStyleInfo":
                call.add("<styleInfo" + kvp + ">");
                for (Map.Entry<String, String> style : org.style.entrySet()) {
                    call.add("<style name=\"" + Call.escape(style.getKey()) + "\">" + Call.escape(style.getValue()) + "</style>");
                }
                call.add("</styleInfo>");
                break;
            case "downloadTemplate":
                call.add("<templates" + kvp + " version=\"" + Call.escape(org.entry.get("templateVersion")) + "\">");
                for (Map.Entry<Integer, String> template : org.templates.entrySet()) {
                    call.add("<template productId=\"" + template.getKey() + "\">" + Call.escape(template.getValue()) + "</template>");
                }
                call.add("</templates>");
                break;
            case "downloadLogo":
                call.add("<logo" + kvp + ">" + Base64.getEncoder().encodeToString(scale(org.logo, request)) + "</logo>");
                break;
            case "downloadFileList":
                String type = request.getAttribute("fileType");
                call.add("<fileList" + kvp + ">");
                for (int i = 0; i < org.documents.size(); i++) {
                    Map<String, String> document = org.documents.get(i);
                    if (type.isEmpty() || type.equals("*") || type.equals(document.get("doctype"))) {
                        call.add("<file>").element("kvp", org.id);
                        fields(call, document);
                        call.element("content", Base64.getEncoder().encodeToString(org.documentFiles.get(i))).add("</file>");
                    }
                }
                call.add("</fileList>");
                break;
            case "downloadVersionTemplate":
                call.element("templateVersion", org.entry.get("templateVersion"));
                break;
            default:
                call.fail("1", "Unbekannter Download: " + request.getNodeName());
        }
    }

    /** News the user has not been sent yet, each once. */
    static void manageNews(Call call) {
        StubState state = MserviceStub.getState();
        StubState.User user = login(call);
        if (user != null) {
            call.add("<news>");
            for (Map<String, String> news : state.news.subList(user.newsSent, state.news.size())) {
                call.add("<mitteilung>");
                fields(call, news).add("</mitteilung>");
            }
            call.add("</news>");
            user.newsSent = state.news.size();
        }
    }

    /** All tickets the user owns. */
    static void syncTicketStore(Call call) {
        StubState.User user = login(call);
        if (user != null) {
            call.add("<tickets>");
            for (Map<String, String> ticket : user.tickets) {
                call.add("<berechtigung>");
                fields(call, ticket).add("</berechtigung>");
            }
            call.add("</tickets>");
        }
    }

    /** The features of the user's organisation (userOrgId), else of the device's region (orgId). */
    static void organisationFeatures(Call call) {
        StubState.Organisation org = MserviceStub.getState().findOrganisation(call.getDataText("userOrgId"));
        if (org == null) {
            org = organisation(call, call.getDataText("orgId"));
        }
        if (org != null) {
            call.add("<organisationFeatures>");
            fields(call, org.features).element("organisationId", org.id).add("</organisationFeatures>");
        }
    }

    static StubState.Organisation organisation(Call call, String orgId) {
        StubState.Organisation org = MserviceStub.getState().findOrganisation(orgId);
        if (org == null) {
            call.fail("1", "Unbekannte Region: " + orgId);
        }
        return org;
    }

    /** The user of ident/alias when ident/scode is that user's pin hash; else the reply asks for a login. */
    static StubState.User login(Call call) {
        return login(call, MserviceStub.LOGIN_REQUIRED);
    }

    /** As login(call), failing with error 10 and this text. */
    static StubState.User login(Call call, String failText) {
        StubState.User user = MserviceStub.getState().findUser(call.getAlias());
        if (user == null || !user.pinHash.equalsIgnoreCase(call.getScode())) {
            call.fail("10", failText);
            return null;
        }
        return user;
    }

    static Call fields(Call call, Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            call.element(field.getKey(), field.getValue());
        }
        return call;
    }

    /** The logo at the width and height asked for (the stored size when they are missing). */
    static byte[] scale(byte[] png, Element request) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
        int width = request.hasAttribute("width") ? Integer.parseInt(request.getAttribute("width")) : source.getWidth();
        int height = request.hasAttribute("height") ? Integer.parseInt(request.getAttribute("height")) : source.getHeight();
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }
}
