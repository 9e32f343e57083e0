// Stand-in for the app's backend, written from the app's requests: the account processes — login
// (generic.FreischaltenProzess), PIN change (generic.ChangePinProzess), registration and PIN reset
// (web.RegisterProzess modes 10 and 11). PINs are kept and checked as their hash (MD5 hex, as the
// app's PinCodec sends it). A new PIN reaches the user by SMS; the SMS gateway is an outside service,
// so this stand-in only writes the message to its log (StubState.sms). Names: stubs/server/PROTOCOL.md.
package de.norlalin.mservice.stub;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

final class AccountProcesses {

    /** The control questions a user may choose at registration (key, text); web.RegisterProzess mode 0 lists them. */
    static final Map<String, String> CONTROL_QUESTIONS = new LinkedHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        CONTROL_QUESTIONS.put("KF_GEBURTSORT", "Wie heißt Ihr Geburtsort?");
        CONTROL_QUESTIONS.put("KF_HAUSTIER", "Wie hieß Ihr erstes Haustier?");
        CONTROL_QUESTIONS.put("KF_SCHULE", "Wie hieß Ihre erste Schule?");
    }

    private AccountProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("generic.FreischaltenProzess", AccountProcesses::unlock);
        handlers.put("generic.ChangePinProzess", AccountProcesses::changePin);
        ProfileProcesses.REGISTER_MODES.put(10, AccountProcesses::registerUser);
        ProfileProcesses.REGISTER_MODES.put(11, AccountProcesses::resetPin);
    }

    /** Login: ident/alias is a registered mobile number and ident/scode its PIN hash; the device is bound to the user. */
    static void unlock(Call call) {
        StubState.User user = StartProcesses.login(call, "Mobilnummer oder PIN ist falsch.");
        if (user != null) {
            bind(user, call.getDeviceId());
        }
    }

    /** {@code <changePin>hash of the new PIN</changePin>}, sent with the current PIN. */
    static void changePin(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user == null) {
            return;
        }
        String hash = call.getDataText("changePin");
        if (!hash.matches("[0-9a-fA-F]{32}")) {
            call.fail("1", "Die neue PIN ist ungültig.");
            return;
        }
        user.pinHash = hash.toLowerCase();
    }

    /** Mode 10: registers the mobile number (regData) as a new user and sends the PIN by SMS; a known number is refused in err. */
    static void registerUser(Call call) {
        StubState state = MserviceStub.getState();
        String mobile = StubState.digits(call.getDataText("mob"));
        String question = call.getDataText("frage");
        if (mobile.length() < 6) {
            call.fail("1", "Bitte geben Sie Ihre Mobilnummer an.");
        } else if (!question.isEmpty() && !CONTROL_QUESTIONS.containsKey(question)) {
            call.fail("1", "Unbekannte Sicherheitsfrage: " + question);
        } else if (state.findUser(mobile) != null) {
            reply(call, 10, "Diese Mobilnummer ist bereits registriert. Bitte melden Sie sich mit Ihrer PIN an.", null);
        } else {
            String pin = newPin();
            StubState.User user = state.addUser(mobile, StubState.md5Hex(pin));
            user.answer = call.getDataText("antwort");
            user.question = user.answer.isEmpty() ? "" : question;
            bind(user, call.getDeviceId());
            String[][] fields = {{"anrede", "anrede"}, {"name", "name"}, {"vorname", "vorname"}, {"email", "email"},
                    {"kmTyp", "cmType"}, {"kmNr", "cmNumber"}};
            for (String[] field : fields) {
                if (!call.getDataText(field[0]).isEmpty()) {
                    user.profile.put(field[1], call.getDataText(field[0]));
                }
            }
            sendSms(state, mobile, "Willkommen bei HandyTicket. Ihre PIN: " + pin);
            reply(call, 10, "", user);
        }
    }

    /**
     * Mode 11: the user of the mobile number (or of the device id sent in its place). Without a
     * question (frage) it only answers whether a control question is stored; with the right question
     * and answer the user gets a new PIN by SMS.
     */
    static void resetPin(Call call) {
        StubState state = MserviceStub.getState();
        String mobile = call.getDataText("mob");
        StubState.User user = state.findUser(mobile);
        for (StubState.User known : state.users.values()) {
            if (user == null && mobile.equals(known.deviceId)) {
                user = known;
            }
        }
        String question = call.getDataText("frage");
        if (user == null) {
            reply(call, 11, "Diese Mobilnummer ist nicht registriert.", null);
        } else if (question.isEmpty()) {
            reply(call, 11, "", user);
        } else if (user.question.isEmpty()) {
            reply(call, 11, "Für diese Mobilnummer ist keine Sicherheitsfrage hinterlegt.", user);
        } else if (!question.equals(user.question) || !call.getDataText("antwort").equalsIgnoreCase(user.answer.trim())) {
            reply(call, 11, "Sicherheitsfrage oder Antwort stimmt nicht.", user);
        } else {
            String pin = newPin();
            user.pinHash = StubState.md5Hex(pin);
            sendSms(state, user.mobile, "Ihre neue HandyTicket-PIN: " + pin);
            reply(call, 11, "", user);
        }
    }

    /** {@code <kvpConfig><mode/>[<err/>]<procref/><bezTyp/><isControlQuestionAvailable/>}; the app reads err, procref and the flag as text. */
    static void reply(Call call, int mode, String error, StubState.User user) {
        call.add("<kvpConfig>").element("mode", mode);
        if (!error.isEmpty()) {
            call.element("err", error);
        }
        call.element("procref", "P" + mode + "-" + (user != null ? user.mobile : "0")).add("<bezTyp/>")
                .element("isControlQuestionAvailable", user != null && !user.question.isEmpty()).add("</kvpConfig>");
    }

    /** The device now belongs to this user alone. */
    static void bind(StubState.User user, String deviceId) {
        for (StubState.User other : MserviceStub.getState().users.values()) {
            if (deviceId.equals(other.deviceId)) {
                other.deviceId = null;
            }
        }
        user.deviceId = deviceId;
    }

    static String newPin() {
        return String.format("%04d", RANDOM.nextInt(10000));
    }

    static void sendSms(StubState state, String mobile, String text) {
        state.sms.add(mobile + ": " + text);
        System.out.println("[mservice] SMS an " + mobile + ": " + text);
    }
}
