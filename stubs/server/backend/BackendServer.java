// Stand-in for the app's backend (the *.example hosts in the code), which cannot be had here: a small
// HTTP server that keeps drivers and ride requests in memory, seeded from seed.txt beside this file, and
// answers the requests the app sends. Only paths matter; the host is ignored.
// Run from the repository root: java stubs/server/backend/BackendServer.java [port]   (default 8080)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class BackendServer {
    static final String SEED = "stubs/server/backend/seed.txt";
    static final int APP_VERSION = 43, OFFER_SECONDS = 30;
    static final long BASE_FARE = 3500, PER_KM = 1100, MIN_FARE = 5000, STOP_FEE = 1000, OFFER_STEP = 1000;
    static final String TAXI = "1", PARCEL = "2";
    static final List<String> STEPS = List.of("SEARCHING", "STARTED", "ARRIVED", "PICKEDUP", "DROPPED", "COMPLETED");

    static class Driver {
        Map<String, String> profile;
        String password, token, status, terms = "N";
        double lat, lng;
        boolean located;
        Set<Integer> seen = new HashSet<>();
    }

    static class Ride {
        int id;
        Map<String, String> f = new LinkedHashMap<>();
        String status = "SEARCHING";
        Driver provider, offeredTo, listedBy;
        long offerEnds, arrivedAt, extras, suggested, base = -1, stopFee;
        boolean rated;
        Set<Driver> declined = new HashSet<>();
        Map<Driver, Long> offers = new HashMap<>();
    }

    static class Answer extends RuntimeException {
        final int code;
        final Object body;

        Answer(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    final HttpServer server;
    final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Ride> rides = new LinkedHashMap<>();
    final Map<String, double[]> barrios = new LinkedHashMap<>();
    final Map<String, String> help = new LinkedHashMap<>();
    int nextRide = 1;

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8080") + "/");
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    BackendServer(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of(SEED))) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Map<String, String> f = new LinkedHashMap<>();
            for (String pair : line.substring(line.indexOf(' ') + 1).split("\\|")) {
                f.put(pair.substring(0, pair.indexOf('=')).strip(), pair.substring(pair.indexOf('=') + 1).strip());
            }
            switch (line.substring(0, line.indexOf(' '))) {
                case "driver" -> addDriver(f);
                case "barrio" -> barrios.put(f.get("name"), new double[]{dbl(f.get("latitude")), dbl(f.get("longitude"))});
                case "help" -> help.putAll(f);
                case "request" -> createRide(f);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void addDriver(Map<String, String> f) {
        Driver d = new Driver();
        d.password = f.remove("password");
        d.token = f.remove("token");
        d.status = f.getOrDefault("service_status", "offline");
        f.remove("service_status");
        String lat = f.remove("latitude"), lng = f.remove("longitude");
        if (lat != null && lng != null) {
            d.lat = dbl(lat);
            d.lng = dbl(lng);
            d.located = true;
        }
        d.profile = f;
        drivers.put(Integer.parseInt(f.get("id")), d);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            Map<String, String> in = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), in);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).strip();
            if (text.startsWith("{")) {
                ((Map<?, ?>) parse(text, new int[]{0})).forEach((k, v) -> {
                    if (v instanceof String s) in.put((String) k, s);
                });
            } else {
                form(text, in);
            }
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            body = route(ex.getRequestMethod() + " " + path, in, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Answer a) {
            code = a.code;
            body = a.body;
        } catch (RuntimeException e) {
            code = 400;
            body = message("Solicitud inválida: " + e);
        }
        byte[] out = (body instanceof String s ? s : json(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body instanceof String ? "text/plain" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Object route(String call, Map<String, String> in, String auth) {
        long now = System.currentTimeMillis();
        for (Ride r : rides.values()) {
            if (r.offeredTo != null && now > r.offerEnds) {
                r.declined.add(r.offeredTo);
                r.offeredTo = null;
            }
        }
        if (call.equals("POST /api/provider/login")) return login(in);
        if (call.equals("POST /passenger/request")) {
            in.remove("id");
            return createRide(in);
        }
        Driver d = drivers.values().stream()
                .filter(x -> x.token != null && auth != null && auth.equals("Bearer " + x.token)).findFirst()
                .orElseThrow(() -> new Answer(401, message("Unauthenticated.")));
        if (call.startsWith("POST /api/provider/trip/") && call.endsWith("/rate")) {
            return rate(d, ride(call.substring(24, call.length() - 5)), in);
        }
        if (call.startsWith("POST /api/provider/trip/")) {
            Ride r = ride(call.substring(24));
            if (!in.containsKey("_method")) {
                String why = take(d, r);
                if (why != null) throw fail(why);
                return trips(d);
            }
            return step(d, r, in);
        }
        if (call.startsWith("DELETE /api/provider/trip/")) {
            Ride r = ride(call.substring(26));
            if (r.offeredTo != d) throw fail("El servicio no está ofrecido a este conductor.");
            r.declined.add(d);
            r.offeredTo = null;
            return trips(d);
        }
        return switch (call) {
            case "GET /api/provider/version2" -> poll(d, in);
            case "POST /api/provider/service_status" -> serviceStatus(d, in);
            case "POST /api/provider/cancel" -> cancel(d, in);
            case "GET /api/provider/barrioscerca" -> nearbyBarrios(d);
            case "POST /api/provider/cambiar1" -> changeBarrio(d, in, "barrio", "inicio");
            case "POST /api/provider/cambiar2" -> changeBarrio(d, in, "barriodestino", "destino");
            case "POST /api/provider/aceptarespera1" -> message(Objects.requireNonNullElse(take(d, ride(require(in, "id"))), "OK"));
            case "POST /api/provider/agregaralista" -> addToList(d, ride(require(in, "id")));
            case "POST /api/provider/ofertar" -> makeOffer(d, ride(require(in, "id")), amount(in, "cuanto"));
            case "GET /api/provider/help" -> help;
            case "POST /api/provider/summary" -> Map.of("token", UUID.randomUUID().toString().replace("-", ""));
            case "POST /api/provider/logout" -> logout(d, in);
            case "GET /api/provider/message" -> serverMessage(d);
            default -> throw new Answer(404, message("No existe " + call));
        };
    }

    Object login(Map<String, String> in) {
        String email = require(in, "email"), password = require(in, "password");
        Driver d = drivers.values().stream().filter(x -> x.profile.get("email").equalsIgnoreCase(email)).findFirst().orElse(null);
        if (d == null || !d.password.equals(password)) throw invalid("email", "El correo o la contraseña no son correctos.");
        d.token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> out = new LinkedHashMap<>(d.profile);
        out.put("access_token", d.token);
        return out;
    }

    Object createRide(Map<String, String> in) {
        for (String k : List.of("s_address", "s_latitude", "s_longitude", "first_name")) require(in, k);
        Ride r = new Ride();
        r.id = in.containsKey("id") ? Integer.parseInt(in.get("id")) : nextRide;
        r.f.putAll(Map.of("d_address", "", "d_latitude", in.get("s_latitude"), "d_longitude", in.get("s_longitude"),
                "barrio", "", "barriodestino", "", "service_type_id", TAXI, "payment_mode", "CASH", "bono", "0", "cer", "N"));
        for (String k : List.of("observaciones", "caracteristicas", "schedule_at", "last_name", "email", "mobile", "picture")) r.f.put(k, "");
        r.f.put("rating", "5.0");
        r.f.put("user_id", String.valueOf(500 + r.id));
        in.forEach((k, v) -> {
            if (!v.isEmpty()) r.f.put(k, v);
        });
        for (String k : List.of("s_latitude", "s_longitude", "d_latitude", "d_longitude")) {
            if (num(r.f.get(k)) == null) throw invalid(k, "El campo " + k + " debe ser un número.");
        }
        if (!r.f.containsKey("costoinicial")) {
            r.f.put("costoinicial", String.valueOf(hasDestination(r) ? fare(tripKm(r)) : 0));
        }
        r.f.put("paid", "0");
        rides.put(r.id, r);
        nextRide = Math.max(nextRide, r.id + 1);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.id);
        out.put("status", r.status);
        return out;
    }

    Object poll(Driver d, Map<String, String> in) {
        Double lat = num(in.get("latitude")), lng = num(in.get("longitude")), rango = num(in.get("rango"));
        if (lat != null && lng != null) {
            d.lat = lat;
            d.lng = lng;
            d.located = true;
        }
        double range = rango == null || rango <= 0 ? 3 : rango;
        Ride r = current(d);
        if (r == null && d.status.equals("active") && d.located) {
            r = rides.values().stream()
                    .filter(x -> open(x) && x.offeredTo == null && x.f.get("schedule_at").isEmpty() && !x.declined.contains(d) && km(d, x) <= range)
                    .min(Comparator.comparingDouble(x -> km(d, x))).orElse(null);
            if (r != null) {
                r.offeredTo = d;
                r.offerEnds = System.currentTimeMillis() + OFFER_SECONDS * 1000L;
            }
        }
        List<Ride> waiting = d.located ? rides.values().stream().filter(x -> open(x) && x.offeredTo == null && km(d, x) <= range)
                .sorted(Comparator.comparingDouble(x -> km(d, x))).toList() : List.of();
        List<Ride> mine = rides.values().stream().filter(x -> x.status.equals("SEARCHING") && x.listedBy == d).toList();
        Set<Integer> ids = new HashSet<>();
        waiting.forEach(x -> ids.add(x.id));
        boolean news = !d.seen.containsAll(ids);
        d.seen = ids;
        Ride held = held(d);
        boolean taxi = held != null && held.f.get("service_type_id").equals(TAXI);
        String status = serviceStatusOf(d), first = d.profile.get("first_name");
        Integer version = num(in.get("version")) == null ? APP_VERSION : num(in.get("version")).intValue();

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sr", "c");
        out.put("account_status", d.profile.get("approval_status"));
        out.put("service_status", status);
        out.put("requests", trips(d));
        out.put("info_es", waiting.stream().map(x -> listEntry(d, x)).toList());
        out.put("info_es2", mine.stream().map(x -> listEntry(d, x)).toList());
        out.put("li", waiting.size());
        out.put("t", mine.size());
        out.put("sp", mine.stream().filter(x -> !x.f.get("schedule_at").isEmpty()).count());
        out.put("sm", mine.stream().filter(x -> x.f.get("service_type_id").equals(PARCEL)).count());
        out.put("su", news ? "S" : "N");
        out.put("leer", r != null && r.status.equals("SEARCHING")
                ? "Servicio entrante_" + r.f.get("s_address") + "…Destino " + or(r.f.get("d_address"), "sin indicar")
                : waiting.isEmpty() ? "" : "Servicios en espera_" + waiting.size() + " cerca…Revise la lista de espera");
        out.put("html", "<b>" + first + "</b>: " + switch (status) {
            case "active" -> "disponible";
            case "riding" -> "en servicio " + booking(held) + " (" + held.status + ")";
            default -> "desconectado";
        });
        out.put("es", held != null && held.status.equals("ARRIVED")
                ? "Esperando al pasajero: " + (System.currentTimeMillis() - held.arrivedAt) / 60000 + " min" : "");
        out.put("adicionales", held == null ? "" : "Adicionales: $" + money(held.extras));
        out.put("ve", taxi ? "S" : "N");
        out.put("bio", taxi && held.f.get("barrio").isEmpty() ? "N" : "S");
        out.put("bfo", taxi && held.f.get("barriodestino").isEmpty() ? "N" : "S");
        out.put("cer", r == null ? "N" : r.f.get("cer"));
        out.put("cro", d.profile.getOrDefault("cro", "N"));
        out.put("tipo_servicio", d.profile.get("tipo_servicio_conductor"));
        out.put("mensajero", d.profile.get("tipo_servicio_mensajero"));
        for (String k : List.of("l", "w", "botonsos", "cod_ser", "bur")) out.put(k, d.profile.getOrDefault(k, ""));
        out.put("aceptaterminos", d.terms);
        boolean banned = d.profile.get("approval_status").equals("banned");
        out.put("suspension", banned ? "S" : "N");
        out.put("mads", banned && !d.status.equals("offline") ? "S" : "N");
        out.put("act", version < APP_VERSION ? "S" : "N");
        return out;
    }

    Object serviceStatus(Driver d, Map<String, String> in) {
        String s = require(in, "service_status");
        if (!s.equals("active") && !s.equals("offline")) throw invalid("service_status", "El estado debe ser active u offline.");
        if (s.equals("offline") && held(d) != null) throw fail("No puede desconectarse durante un servicio.");
        if ("S".equals(in.get("aceptaterminos"))) d.terms = "S";
        d.status = s;
        if (s.equals("offline")) release(d);
        return Map.of("service", Map.of("status", serviceStatusOf(d)));
    }

    Object step(Driver d, Ride r, Map<String, String> in) {
        String st = require(in, "status");
        if (st.equals("sugerir") || st.equals("adicional")) {
            long value = amount(in, "valor");
            if (r.provider != d) throw fail("El servicio no está asignado a este conductor.");
            if (r.rated || STEPS.indexOf(r.status) < 1 || STEPS.indexOf(r.status) > 3) throw fail("La tarifa de este servicio ya fue fijada.");
            if (st.equals("sugerir")) {
                r.suggested = value;
                return Map.of("mensaje", "Precio sugerido registrado: $" + money(value) + ".");
            }
            r.extras += value;
            return Map.of("mensaje", "Adicional registrado: $" + money(value) + " (" + or(in.get("motivo"), "sin motivo")
                    + "). Total adicionales: $" + money(r.extras) + ".");
        }
        int to = STEPS.indexOf(st);
        if (to < 1) throw invalid("status", "Estado desconocido: " + st);
        if (to == 1) {
            String why = take(d, r);
            if (why != null) throw fail(why);
        } else {
            if (r.provider != d) throw fail("El servicio no está asignado a este conductor.");
            if (r.rated || STEPS.indexOf(r.status) != to - 1) throw fail("El servicio está en " + r.status + " y no puede pasar a " + st + ".");
            if (st.equals("ARRIVED")) r.arrivedAt = System.currentTimeMillis();
            if (st.equals("DROPPED")) drop(r, in);
            if (st.equals("COMPLETED")) r.f.put("paid", "1");
            r.status = st;
        }
        return Map.of("requests", trip(r));
    }

    void drop(Ride r, Map<String, String> in) {
        Double lat = num(in.get("latitude")), lng = num(in.get("longitude")), km = num(in.get("distance"));
        if (lat != null && lng != null && !hasDestination(r)) {
            r.f.put("d_latitude", String.valueOf(lat));
            r.f.put("d_longitude", String.valueOf(lng));
        }
        double driven = km != null && km > 0 ? km : tripKm(r);
        r.f.put("distance", String.format(Locale.ROOT, "%.1f", driven));
        long meter = Math.round(dbl(in.get("costoservicio"))), estimate = (long) dbl(r.f.get("costoinicial"));
        r.base = r.suggested > 0 ? r.suggested : meter > 0 ? meter : estimate > 0 ? estimate : fare(driven);
        r.stopFee = "S".equals(in.get("parada")) ? STOP_FEE : 0;
        r.f.put("paid", r.f.get("payment_mode").equals("CASH") ? "0" : "1");
    }

    Object rate(Driver d, Ride r, Map<String, String> in) {
        if (r.provider != d) throw fail("El servicio no está asignado a este conductor.");
        if (!r.status.equals("COMPLETED") && !(r.status.equals("DROPPED") && r.f.get("paid").equals("1"))) {
            throw fail("El servicio aún no ha terminado.");
        }
        Double rating = num(in.get("rating"));
        if (rating == null || rating < 1 || rating > 5) throw invalid("rating", "La calificación debe estar entre 1 y 5.");
        r.rated = true;
        r.status = "COMPLETED";
        r.f.put("provider_rating", String.valueOf(rating.intValue()));
        r.f.put("provider_comment", in.getOrDefault("comment", ""));
        return message("Calificación registrada.");
    }

    Object cancel(Driver d, Map<String, String> in) {
        Ride r = ride(require(in, "id"));
        String reason = require(in, "cancel_reason");
        if (r.provider != d || r.rated || STEPS.indexOf(r.status) < 1 || STEPS.indexOf(r.status) > 3) {
            throw fail("Este servicio no se puede cancelar.");
        }
        r.status = "CANCELLED";
        r.f.put("cancel_reason", reason);
        return message("Servicio cancelado.");
    }

    Object nearbyBarrios(Driver d) {
        return String.join("|", barrios.keySet().stream()
                .sorted(Comparator.comparingDouble(b -> d.located ? km(d.lat, d.lng, barrios.get(b)[0], barrios.get(b)[1]) : 0)).toList());
    }

    Object changeBarrio(Driver d, Map<String, String> in, String key, String side) {
        Ride r = ride(require(in, "id"));
        String barrio = require(in, "barrio");
        if (r.provider != d || r.rated) throw fail("El servicio no está asignado a este conductor.");
        if (!barrios.containsKey(barrio)) throw invalid("barrio", "Seleccione un barrio o lugar de la lista.");
        r.f.put(key, barrio);
        return message("Barrio o lugar de " + side + " cambiado a " + barrio + ".");
    }

    Object addToList(Driver d, Ride r) {
        if (!open(r)) return message(r.listedBy == d ? "El servicio ya está en tu lista." : "El servicio ya no está disponible.");
        if (r.offeredTo != null && r.offeredTo != d) return message("El servicio está ofrecido a otro conductor.");
        r.offeredTo = null;
        r.listedBy = d;
        return message("OK");
    }

    Object makeOffer(Driver d, Ride r, long amount) {
        if (!r.status.equals("SEARCHING") || r.provider != null) return message("El servicio ya no está disponible.");
        r.offers.put(d, amount);
        return message("OK");
    }

    Object logout(Driver d, Map<String, String> in) {
        String id = in.getOrDefault("id", "");
        if (!id.isEmpty() && !id.equals(d.profile.get("id"))) throw invalid("id", "El id no corresponde a la sesión.");
        d.token = null;
        d.status = "offline";
        release(d);
        return message("Sesión cerrada.");
    }

    Object serverMessage(Driver d) {
        Ride held = held(d);
        return "Línea de emergencia: " + d.profile.get("sos")
                + (held == null ? "" : ". Servicio " + booking(held) + " en " + held.status + ", pasajero " + held.f.get("first_name") + " " + held.f.get("mobile"));
    }

    // Gives the request to the driver (accept), or says why not.
    String take(Driver d, Ride r) {
        Ride held = held(d);
        if (held != null) return held == r ? null : "Termine el servicio actual antes de tomar otro.";
        if (!r.status.equals("SEARCHING") || r.provider != null) return "El servicio ya no está disponible.";
        if (r.offeredTo != null && r.offeredTo != d) return "El servicio está ofrecido a otro conductor.";
        if (r.listedBy != null && r.listedBy != d) return "El servicio está en la lista de otro conductor.";
        for (Ride x : rides.values()) {
            if (x.offeredTo == d) x.offeredTo = null;
        }
        r.provider = d;
        r.listedBy = null;
        r.status = "STARTED";
        return null;
    }

    void release(Driver d) {
        for (Ride r : rides.values()) {
            if (r.offeredTo == d) {
                r.declined.add(d);
                r.offeredTo = null;
            }
        }
    }

    Ride held(Driver d) {
        return rides.values().stream().filter(r -> r.provider == d && !r.rated && !r.status.equals("CANCELLED")).findFirst().orElse(null);
    }

    Ride current(Driver d) {
        Ride held = held(d);
        return held != null ? held : rides.values().stream().filter(r -> r.offeredTo == d).findFirst().orElse(null);
    }

    String serviceStatusOf(Driver d) {
        return held(d) != null ? "riding" : d.status;
    }

    boolean open(Ride r) {
        return r.status.equals("SEARCHING") && r.provider == null && r.listedBy == null;
    }

    List<Object> trips(Driver d) {
        Ride r = current(d);
        if (r == null) return List.of();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("request_id", r.id);
        m.put("time_left_to_respond", r.offeredTo == d ? Math.max(0, (r.offerEnds - System.currentTimeMillis()) / 1000) : 0);
        m.put("request", trip(r));
        return List.of(m);
    }

    Map<String, Object> trip(Ride r) {
        long base = r.base >= 0 ? r.base : r.suggested > 0 ? r.suggested : (long) dbl(r.f.get("costoinicial"));
        long discount = Math.min((long) dbl(r.f.get("bono")), base + r.extras + r.stopFee), total = base + r.extras + r.stopFee - discount;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.put("booking_id", booking(r));
        m.put("status", r.status);
        for (String k : List.of("paid", "s_address", "d_address", "s_latitude", "s_longitude", "d_latitude", "d_longitude", "observaciones",
                "caracteristicas", "barrio", "barriodestino", "payment_mode", "bono", "service_type_id", "schedule_at")) {
            m.put(k, r.f.get(k));
        }
        m.put("distance", r.f.getOrDefault("distance", String.format(Locale.ROOT, "%.1f", tripKm(r))));
        m.put("costoinicial", String.valueOf(base));
        m.put("totaladicionales", String.valueOf(r.extras));
        m.put("inflaciones", String.valueOf(r.stopFee));
        m.put("totaldescuentos", String.valueOf(discount));
        m.put("grantotal", String.valueOf(total));
        m.put("payment", Map.of("commision", String.valueOf(Math.round(total * 0.1))));
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", r.f.get("user_id"));
        for (String k : List.of("first_name", "last_name", "email", "rating", "mobile")) user.put(k, r.f.get(k));
        user.put("picture", r.f.get("picture").isEmpty() ? null : r.f.get("picture"));
        user.put("whatsapp_original", r.f.get("mobile"));
        user.put("mobileoriginal", r.f.get("mobile"));
        m.put("user", user);
        return m;
    }

    // One entry of the waiting lists (info_es, info_es2), as EsperaFragment and WaitingListFragment read it.
    Map<String, Object> listEntry(Driver d, Ride r) {
        long price = (long) dbl(r.f.get("costoinicial")), o1 = price > 0 ? price + OFFER_STEP : 0, o2 = price > 0 ? price + 2 * OFFER_STEP : 0;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(r.id));
        m.put("dir", r.f.get("s_address"));
        m.put("wp", r.f.get("user_id"));
        m.put("html", "<b>" + r.f.get("s_address") + "</b>" + (r.f.get("barrio").isEmpty() ? "" : " (" + r.f.get("barrio") + ")")
                + "<br>Destino: " + or(r.f.get("d_address"), "sin indicar")
                + "<br>A " + String.format(Locale.ROOT, "%.1f", km(d, r)) + " km · " + r.f.get("first_name")
                + (r.f.get("schedule_at").isEmpty() ? "" : "<br>Programado: " + r.f.get("schedule_at"))
                + (r.f.get("service_type_id").equals(PARCEL) ? "<br>Encomienda" : "")
                + (r.offers.containsKey(d) ? "<br>Tu oferta: $" + money(r.offers.get(d)) : ""));
        m.put("costo", String.valueOf(price));
        m.put("coston", money(price));
        m.put("o1", o1 > 0 ? "Ofertar $" + money(o1) : "0");
        m.put("o2", o2 > 0 ? "Ofertar $" + money(o2) : "0");
        m.put("o1n", String.valueOf(o1));
        m.put("o2n", String.valueOf(o2));
        return m;
    }

    Ride ride(String id) {
        Ride r = rides.get(num(id) == null ? null : num(id).intValue());
        if (r == null) throw fail("No existe el servicio " + id + ".");
        return r;
    }

    boolean hasDestination(Ride r) {
        return !(r.f.get("d_latitude").equals(r.f.get("s_latitude")) && r.f.get("d_longitude").equals(r.f.get("s_longitude")));
    }

    double tripKm(Ride r) {
        return km(dbl(r.f.get("s_latitude")), dbl(r.f.get("s_longitude")), dbl(r.f.get("d_latitude")), dbl(r.f.get("d_longitude")));
    }

    static long fare(double km) {
        return Math.max(MIN_FARE, Math.round((BASE_FARE + PER_KM * km) / 100) * 100);
    }

    static double km(Driver d, Ride r) {
        return km(d.lat, d.lng, dbl(r.f.get("s_latitude")), dbl(r.f.get("s_longitude")));
    }

    // Great-circle distance in km.
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static String booking(Ride r) {
        return "SR" + (1000 + r.id);
    }

    static String money(long amount) {
        return String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }

    static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    static Double num(String s) {
        try {
            return Double.valueOf(s.strip());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double dbl(String s) {
        Double v = num(s);
        return v == null ? 0 : v;
    }

    static long amount(Map<String, String> in, String key) {
        Double v = num(require(in, key));
        if (v == null || v <= 0) throw invalid(key, "El valor debe ser un número mayor que cero.");
        return Math.round(v);
    }

    static String require(Map<String, String> in, String key) {
        String v = in.get(key);
        if (v == null || v.isEmpty()) throw invalid(key, "El campo " + key + " es obligatorio.");
        return v;
    }

    static Map<String, Object> message(String text) {
        return Map.of("message", text);
    }

    static Answer fail(String text) {
        return new Answer(400, message(text));
    }

    static Answer invalid(String field, String text) {
        return new Answer(422, Map.of(field, List.of(text)));
    }

    static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // Minimal JSON reader: objects, arrays, strings; other literals come back as their text, null as null.
    static Object parse(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            p[0]++;
            while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
            if (s.charAt(p[0]) == '}' || s.charAt(p[0]) == ']') p[0]++;
            else do {
                if (c == '[') {
                    list.add(parse(s, p));
                } else {
                    String key = (String) parse(s, p);
                    while (s.charAt(p[0]) != ':') p[0]++;
                    p[0]++;
                    map.put(key, parse(s, p));
                }
                while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
            } while (s.charAt(p[0]++) == ',');
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (p[0]++; (c = s.charAt(p[0]++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                } else if ((c = s.charAt(p[0]++)) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
                    p[0] += 4;
                } else {
                    b.append(switch (c) {
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        case 'r' -> '\r';
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        default -> c;
                    });
                }
            }
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String literal = s.substring(start, p[0]);
        return literal.equals("null") ? null : literal;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> j.add(json(k.toString()) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> list) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            list.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
