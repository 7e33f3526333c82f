/*
 * ServidorContumov: a stand-in for the company's dispatch server, for trying and testing the
 * ContumovClubRemisse driver app. It is NOT the real server: it keeps a small state read from a
 * data file (stubs/datos.txt), answers the app's HTTP pages from that state and changes it on the
 * app's writes, and plays the server's side of the app's socket. The operator's messages are typed
 * on stdin (or passed to operar() by tests). The contract it follows is shared/servidor.md (beside the project),
 * checked against the app's own parsing.
 *
 * Run (JDK only):  java stubs/ServidorContumov.java stubs/datos.txt [bind] [http port] [socket port]
 *   bind defaults to 127.0.0.1 (tests use 127.0.0.2 so they do not clash with a run),
 *   http port to 80 (the app's URLs carry no port), socket port to 5120 (R.string.puerto_contumov).
 *
 * Operator lines: "estado <idServicio> <N>" sets a service's state (4 annuls it, 13 closes it for
 * the driver's confirmation); any other line goes as it is to every connected device, for
 * example "2|Hola" (message), "3|1" (alert), "1|7" (unit state), "999|text" (error).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class ServidorContumov {

    static final String AYUDA = "Operador: 'estado <idServicio> <N>' (4 anula, 13 cierra para confirmar);"
            + " otra linea va tal cual a los equipos: 2|texto, 3|<alerta>, 1|<estado unidad>, 999|error, 0|1|motivo";
    /** Service states in which a service is its driver's current service (4 is added on annulment). */
    static final Set<Integer> ACTUALES = Set.of(8, 15, 2, 25, 10, 13);
    static final Set<Integer> ESTADOS_UNIDAD = Set.of(1, 2, 3, 4, 6, 7, 8, 9, 10, 11);

    // ---------------------------------------------------------------- state
    static final class Dispositivo {
        String imei, idequipocel, telefono, empresa, idvehiculo, idconductor;
        int rechazoNegado, taller, lotes, kilometraje, mus, alerta;
        Long actual;            // id of the driver's current service, null when none
        boolean sesion;
    }
    static final class Unidad { String id, km = "", tanque = "", paradero = ""; int estado = 4; }
    static final class Punto {
        long id; String direccion, pasajero, aire, estSalida; double peaje, estac, espera;
    }
    static final class Servicio {
        long id; int tipo, estado; boolean lote;
        String conductor, fecha, hora, cliente, pasajero, observ, vale, grupo;
        double contado, credito, adelanto;
        int valeOblig, seccionPago, docOblig, mostrarObs, mostrarAdel;
        String[] km = {"", "", "", ""}, tanque = {"", "", "", ""};   // before, start, end, return
        String inicio = "", fin = "", tipDoc = "", serie = "", numDoc = "";
        final List<Punto> puntos = new ArrayList<>();
    }
    static final class Conexion {
        final Socket socket; volatile String imei; long ultimo;
        Conexion(Socket s) { socket = s; }
    }

    final Map<String, Dispositivo> dispositivos = new LinkedHashMap<>();
    final Map<String, Unidad> unidades = new LinkedHashMap<>();
    final Map<Long, Servicio> servicios = new LinkedHashMap<>();
    final Map<String, String> paraderos = new LinkedHashMap<>();
    final Map<String, String[]> zonas = new LinkedHashMap<>();       // id -> {code, name}
    final Map<String, String[]> clientes = new LinkedHashMap<>();    // id -> {name, idzona, phone, series}
    final Map<String, String[]> usuarios = new LinkedHashMap<>();    // id -> {idcliente, name}
    final Map<String, List<String>> documentos = new LinkedHashMap<>();
    final Map<String, String> estSalida = new LinkedHashMap<>();
    final List<Map<String, String>> posiciones = new CopyOnWriteArrayList<>();
    double tarifaEspera = 0.5, cargoAire = 5;

    private final String bind;
    private final int puertoHttp, puertoSocket;
    private HttpServer http;
    private ExecutorService hilos;
    private ServerSocket servidorSocket;
    private final List<Conexion> conexiones = new CopyOnWriteArrayList<>();

    public ServidorContumov(String archivoDatos, String bind, int puertoHttp, int puertoSocket) throws IOException {
        this.bind = bind;
        this.puertoHttp = puertoHttp;
        this.puertoSocket = puertoSocket;
        cargar(Path.of(archivoDatos));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("uso: java stubs/ServidorContumov.java <datos.txt> [bind 127.0.0.1] [http 80] [socket 5120]");
            return;
        }
        ServidorContumov s = new ServidorContumov(args[0], args.length > 1 ? args[1] : "127.0.0.1",
                args.length > 2 ? Integer.parseInt(args[2]) : 80, args.length > 3 ? Integer.parseInt(args[3]) : 5120);
        s.start();
        System.out.println(AYUDA);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = in.readLine()) != null; ) {
            String r = s.operar(linea);
            if (!r.isEmpty()) System.out.println(r);
        }
        Thread.currentThread().join();  // stdin closed: keep serving until the process is stopped
    }

    // ---------------------------------------------------------------- data file
    private void cargar(Path archivo) throws IOException {
        for (String linea : Files.readAllLines(archivo, StandardCharsets.UTF_8)) {
            if (linea.isBlank() || linea.strip().startsWith("#")) continue;
            String[] r = linea.split("\\|", -1);
            switch (r[0].strip()) {
                case "tarifa" -> { tarifaEspera = num(f(r, 1)); cargoAire = num(f(r, 2)); }
                case "dispositivo" -> {
                    Dispositivo d = new Dispositivo();
                    d.imei = f(r, 1); d.idequipocel = f(r, 2); d.telefono = f(r, 3); d.empresa = f(r, 4);
                    d.idvehiculo = f(r, 5); d.idconductor = f(r, 6); d.rechazoNegado = ent(f(r, 7));
                    d.taller = ent(f(r, 8)); d.lotes = ent(f(r, 9)); d.kilometraje = ent(f(r, 10)); d.mus = ent(f(r, 11));
                    dispositivos.put(d.imei, d);
                }
                case "unidad" -> {
                    Unidad u = unidad(f(r, 1));
                    u.estado = ent(f(r, 2)); u.km = f(r, 3); u.tanque = f(r, 4);
                }
                case "servicio" -> {
                    Servicio s = new Servicio();
                    s.id = Long.parseLong(f(r, 1)); s.tipo = ent(f(r, 2)); s.lote = ent(f(r, 3)) == 1;
                    s.estado = ent(f(r, 4)); s.conductor = f(r, 5); s.fecha = f(r, 6); s.hora = f(r, 7);
                    s.cliente = f(r, 8); s.pasajero = f(r, 9); s.observ = f(r, 10); s.contado = num(f(r, 11));
                    s.credito = num(f(r, 12)); s.adelanto = num(f(r, 13)); s.vale = f(r, 14);
                    s.valeOblig = ent(f(r, 15)); s.seccionPago = ent(f(r, 16)); s.docOblig = ent(f(r, 17));
                    s.mostrarObs = ent(f(r, 18)); s.mostrarAdel = ent(f(r, 19)); s.grupo = f(r, 20);
                    for (int i = 0; i < 4; i++) { s.km[i] = f(r, 21 + i); s.tanque[i] = f(r, 25 + i); }
                    s.inicio = f(r, 29); s.fin = f(r, 30); s.tipDoc = f(r, 31); s.serie = f(r, 32); s.numDoc = f(r, 33);
                    servicios.put(s.id, s);
                }
                case "punto" -> {
                    Punto p = new Punto();
                    p.id = Long.parseLong(f(r, 1)); p.direccion = f(r, 3); p.pasajero = f(r, 4);
                    p.peaje = num(f(r, 5)); p.estac = num(f(r, 6)); p.aire = f(r, 7); p.espera = num(f(r, 8));
                    p.estSalida = f(r, 9);
                    Servicio s = servicios.get(Long.parseLong(f(r, 2)));
                    if (s == null) throw new IOException("punto de un servicio no declarado antes: " + linea);
                    s.puntos.add(p);
                }
                case "paradero" -> paraderos.put(f(r, 1), f(r, 2));
                case "zona" -> zonas.put(f(r, 1), new String[] {f(r, 2), f(r, 3)});
                case "cliente" -> clientes.put(f(r, 1), new String[] {f(r, 2), f(r, 3), f(r, 4), f(r, 5)});
                case "usuario" -> usuarios.put(f(r, 1), new String[] {f(r, 2), f(r, 3)});
                case "documento" -> documentos.computeIfAbsent(f(r, 1), k -> new ArrayList<>()).add(f(r, 2));
                case "estsalida" -> estSalida.put(f(r, 1), f(r, 2));
                default -> throw new IOException("registro desconocido: " + linea);
            }
        }
        // A service in one of the "current" states is its driver's current service.
        for (Servicio s : servicios.values()) {
            Dispositivo d = conductor(s.conductor);
            if (d != null && ACTUALES.contains(s.estado) && d.actual == null) d.actual = s.id;
        }
    }

    private static String f(String[] r, int i) { return i < r.length ? r[i].strip() : ""; }
    private static int ent(String s) { try { return Integer.parseInt(s.strip()); } catch (Exception e) { return 0; } }
    private static double num(String s) { try { return Double.parseDouble(s.strip()); } catch (Exception e) { return 0; } }
    private static Integer entONull(String s) { try { return Integer.parseInt(s.strip()); } catch (Exception e) { return null; } }
    private static Double numONull(String s) { try { return Double.parseDouble(s.strip()); } catch (Exception e) { return null; } }
    private static String dinero(double d) { return String.format(Locale.ROOT, "%.2f", d); }
    private static String cant(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }
    private static String ahora() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")); }

    private static String campos(Object... v) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length; i++) b.append(i > 0 ? "|" : "").append(v[i] == null ? "" : v[i]);
        return b.toString();
    }
    /** Records joined by one backslash, none after the last; no records gives an empty body. */
    private static String lista(List<String> filas) { return String.join("\\", filas); }

    Unidad unidad(String id) {
        return unidades.computeIfAbsent(id, k -> { Unidad u = new Unidad(); u.id = k; return u; });
    }
    Dispositivo conductor(String idconductor) {
        if (idconductor == null || idconductor.isEmpty()) return null;
        for (Dispositivo d : dispositivos.values()) if (d.idconductor.equals(idconductor)) return d;
        return null;
    }
    Servicio servicio(String id) {
        try { return servicios.get(Long.parseLong(id.strip())); } catch (Exception e) { return null; }
    }
    Servicio actual(Dispositivo d) { return d.actual == null ? null : servicios.get(d.actual); }
    List<Servicio> donde(Predicate<Servicio> p) {
        List<Servicio> r = new ArrayList<>();
        for (Servicio s : servicios.values()) if (p.test(s)) r.add(s);
        return r;
    }
    List<Servicio> pendientes(Dispositivo d, int tipo) {
        return donde(s -> s.estado == 1 && !s.lote && s.tipo == tipo && s.conductor.equals(d.idconductor));
    }
    List<Servicio> lotesDisponibles() { return donde(s -> s.estado == 1 && s.lote && s.conductor.isEmpty()); }
    private static String origen(Servicio s) { return s.puntos.isEmpty() ? "" : s.puntos.get(0).direccion; }
    private static String destino(Servicio s) { return s.puntos.isEmpty() ? "" : s.puntos.get(s.puntos.size() - 1).direccion; }

    // ---------------------------------------------------------------- servers
    public void start() throws IOException {
        InetAddress dir = InetAddress.getByName(bind);
        hilos = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(dir, puertoHttp), 50);
        http.createContext("/", this::atenderHttp);
        http.setExecutor(hilos);
        servidorSocket = new ServerSocket();
        servidorSocket.setReuseAddress(true);
        servidorSocket.bind(new InetSocketAddress(dir, puertoSocket));
        http.start();
        hilos.execute(this::aceptarSockets);
        System.out.println("ServidorContumov (sustituto de prueba) en " + bind + ": http " + puertoHttp + ", socket " + puertoSocket);
    }

    public void stop() {
        try { if (servidorSocket != null) servidorSocket.close(); } catch (IOException e) { }
        for (Conexion c : conexiones) try { c.socket.close(); } catch (IOException e) { }
        conexiones.clear();
        if (http != null) http.stop(0);
        if (hilos != null) hilos.shutdownNow();
    }

    private void atenderHttp(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getRawPath(), consulta = ex.getRequestURI().getRawQuery();
        String r;
        try {
            r = responder(ruta, consulta);
        } catch (RuntimeException e) {
            r = "1|Error del servidor: " + e;
        }
        System.out.println(ruta + (consulta == null ? "" : "?" + consulta) + " -> " + (r == null ? "(404)" : r));
        byte[] cuerpo = (r == null ? "" : r).getBytes(StandardCharsets.ISO_8859_1);  // the app reads one byte a char
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(r == null ? 404 : 200, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(cuerpo); }
    }

    private static Map<String, String> parametros(String consulta) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (consulta == null) return q;
        for (String par : consulta.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
            try { v = URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { }
            q.put(k, v);
        }
        return q;
    }

    /**
     * The reply to one HTTP request: path as the app sends it (for example
     * "/clubremisse/JavaSis/default3g.asp") and its raw query. Null for an unknown page (404).
     */
    public synchronized String responder(String ruta, String consulta) {
        String p = ruta.toLowerCase(Locale.ROOT);
        Map<String, String> q = parametros(consulta);
        if (p.equals("/servicio/regposicion.asp")) return posicion(q);
        if (!p.startsWith("/clubremisse/javasis/")) return null;
        switch (p.substring("/clubremisse/javasis/".length())) {
            case "default3g.asp": return datosEquipo(q);
            case "ejeccommand.asp": return comando(q);
            case "rechserv.asp": return rechazar(q);
            case "querybusqueda.asp": return busqueda(q);
            case "command.asp": return dato(q);
            case "regservtaller.asp": return servicioTaller(q);
            case "servpend.asp": return listaPendientes(q, 1);
            case "servdispmsm.asp": return listaPendientes(q, 3);
            case "servdisplot.asp": return listaLotes();
            case "regselsergvlotes.asp": return tomarLote(q);
            case "regservicio.asp": case "regserviciomsm.asp": return paso(q);
            case "histservicio.asp": return historial(q);
            case "detservicio.asp": return detalle(q, false);
            case "detserviciomsm.asp": return detalle(q, true);
            case "detmultdest.asp": return puntos(q, false);
            case "detmultdestmsm.asp": return puntos(q, true);
            case "devlistado.asp": return "1".equals(q.get("modo")) ? listaPares(estSalida, 100) : "";
            case "regestsalusermsm.asp": return estadoSalida(q);
            case "regingdato3g.asp": case "regingdatomsm.asp": return ingresarDato(q);
            case "tipdocseriedocserv.asp": return tiposDocumento();
            default: return null;
        }
    }

    // ---------------------------------------------------------------- pages
    private String posicion(Map<String, String> q) {
        posiciones.add(Collections.unmodifiableMap(q));   // q is a fresh case-insensitive map
        System.out.println("posicion: " + q.get("IMEI") + " " + q.get("Latitud") + "," + q.get("Longitud")
                + " servicio " + q.get("idServicio") + " estado " + q.get("idEstServ") + " unidad " + q.get("idEstUnidad")
                + " fecha " + q.get("FechaHora"));
        return "0";
    }

    /** default3g.asp: the 22 fields Main reads (Menu reads the first 18). */
    private String datosEquipo(Map<String, String> q) {
        String imei = q.getOrDefault("NumCelular", "");
        Dispositivo d = dispositivos.get(imei);
        if (d == null) return "1|Equipo no registrado (" + imei + ")";
        d.sesion = true;
        Servicio s = actual(d);
        return campos(0, d.idequipocel, d.telefono, d.empresa, d.idvehiculo, d.idconductor,
                s == null ? "" : s.id, s == null ? "" : s.estado, d.alerta, unidad(d.idvehiculo).estado,
                pendientes(d, 1).size(), "", d.rechazoNegado, d.taller, d.lotes, lotesDisponibles().size(),
                s == null ? 0 : s.tipo, "", "", d.kilometraje, d.mus, pendientes(d, 3).size());
    }

    private String comando(Map<String, String> q) {
        Dispositivo d = conductor(q.get("codconductor"));
        if (d == null) return "1|Conductor no registrado";
        String idv = q.getOrDefault("codvehiculo", "");
        Unidad u = unidad(idv.isEmpty() ? d.idvehiculo : idv);
        switch (q.getOrDefault("comando", "")) {
            case "1": {
                Integer e = entONull(q.getOrDefault("codestUnidad", ""));
                if (e == null || !ESTADOS_UNIDAD.contains(e)) return "1|Estado de unidad no valido";
                u.estado = e;
                return "0";
            }
            case "3": {
                String id = q.getOrDefault("codParadero", "");
                if (!paraderos.containsKey(id)) return "1|El paradero no existe";
                u.estado = 1;
                u.paradero = id;
                return "0";
            }
            case "11": {
                if (d.actual != null) return "1|Tiene un servicio en proceso. Finalice el servicio";
                d.sesion = false;
                System.out.println("salida del equipo " + d.imei + " (conductor " + d.idconductor + ")");
                return "0";
            }
            default: return "1|Comando no reconocido";
        }
    }

    private String rechazar(Map<String, String> q) {
        Dispositivo d = conductor(q.get("codconductor"));
        if (d == null) return "1|Conductor no registrado";
        Servicio s = servicio(q.getOrDefault("idServicio", ""));
        if (s == null) return "1|El servicio no existe";
        if (s.estado != 1 || !s.conductor.equals(d.idconductor)) return "1|El servicio no esta pendiente para esta unidad";
        Integer e = entONull(q.getOrDefault("codestUnidad", ""));
        if (e == null || !ESTADOS_UNIDAD.contains(e)) return "1|Estado de unidad no valido";
        s.estado = 9;
        unidad(d.idvehiculo).estado = e;
        return "0";
    }

    private static String listaPares(Map<String, String> m, int max) {
        List<String> filas = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet()) if (filas.size() < max) filas.add(campos(e.getKey(), e.getValue()));
        return lista(filas);
    }

    private String busqueda(Map<String, String> q) {
        String texto = q.getOrDefault("consulta", "").strip().toLowerCase(Locale.ROOT);
        Map<String, String> m = new LinkedHashMap<>();
        switch (q.getOrDefault("comando", "")) {
            case "3": return listaPares(paraderos, 30);
            case "1": clientes.forEach((id, c) -> { if (c[0].toLowerCase(Locale.ROOT).contains(texto)) m.put(id, c[0]); }); break;
            case "4": {
                String emp = q.getOrDefault("idempresa", "");
                usuarios.forEach((id, u) -> {
                    if (u[0].equals(emp) && u[1].toLowerCase(Locale.ROOT).contains(texto)) m.put(id, u[1]);
                });
                break;
            }
            case "2": zonas.forEach((id, z) -> {
                if (z[1].toLowerCase(Locale.ROOT).contains(texto) || z[0].toLowerCase(Locale.ROOT).contains(texto)) m.put(id, z[1]);
            }); break;
            default: return "1|Comando no reconocido";
        }
        return listaPares(m, 10);   // the app's search screens hold 10 rows
    }

    private String dato(Map<String, String> q) {
        String id = q.getOrDefault("dato", "").strip();
        switch (q.getOrDefault("comando", "")) {
            case "3": {
                String[] c = clientes.get(id);
                if (c != null) {
                    String[] z = zonas.getOrDefault(c[1], new String[] {"", ""});
                    return campos(0, c[0], id, z[0], z[1], zonas.containsKey(c[1]) ? c[1] : "", c[2], c[3]);
                }
                String[] u = usuarios.get(id);
                if (u != null) return campos(0, u[1], id);
                return "1|El cliente no existe";
            }
            case "4": {
                String[] z = zonas.get(id);
                return z == null ? "1|La zona no existe" : campos(0, z[1], id);
            }
            default: return "1|Comando no reconocido";
        }
    }

    private String servicioTaller(Map<String, String> q) {
        Dispositivo d = conductor(q.get("codconductor"));
        if (d == null) return "1|Conductor no registrado";
        if (d.actual != null) return "1|Tiene un servicio en proceso. Finalice el servicio";
        String idc = q.getOrDefault("idcliente", ""), idu = q.getOrDefault("idusuario", "");
        String[] c = clientes.get(idc);
        if (c == null) return "1|Debe ingresar un cliente valido";
        String[] u = idu.isEmpty() ? null : usuarios.get(idu);
        if (!idu.isEmpty() && (u == null || !u[0].equals(idc))) return "1|El usuario no pertenece al cliente";
        String[] zo = zonas.get(q.getOrDefault("idzonaorig", "")), zd = zonas.get(q.getOrDefault("idzonadest", ""));
        if (zo == null) return "1|Debe ingresar la zona de origen";
        if (zd == null) return "1|Debe ingresar la zona de destino";
        Servicio s = new Servicio();
        s.id = servicios.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        String[] t = ahora().split(" ");
        s.tipo = 1; s.estado = 8; s.conductor = d.idconductor; s.fecha = t[0]; s.hora = t[1];
        s.cliente = c[0]; s.pasajero = u == null ? "" : u[1]; s.observ = "Servicio de taller"; s.grupo = "Taller";
        s.vale = q.getOrDefault("NumVale", ""); s.seccionPago = "1".equals(q.get("escredito")) ? 2 : 1;
        s.mostrarObs = 1;
        long idp = 0;
        for (Servicio o : servicios.values()) for (Punto p : o.puntos) idp = Math.max(idp, p.id);
        for (String[] z : List.of(zo, zd)) {
            Punto p = new Punto();
            p.id = ++idp; p.direccion = z[1]; p.pasajero = ""; p.aire = ""; p.estSalida = "";
            s.puntos.add(p);
        }
        servicios.put(s.id, s);
        tomar(d, s);
        return "0";
    }

    /** Gives s to d as the current service: state 8, unit in service. */
    private void tomar(Dispositivo d, Servicio s) {
        Unidad u = unidad(d.idvehiculo);
        s.conductor = d.idconductor;
        s.estado = 8;
        if (s.km[0].isEmpty()) { s.km[0] = u.km; s.tanque[0] = u.tanque; }
        d.actual = s.id;
        u.estado = 2;
    }

    private String listaPendientes(Map<String, String> q, int tipo) {
        Dispositivo d = conductor(q.get("codconductor"));
        List<String> filas = new ArrayList<>();
        if (d != null) for (Servicio s : pendientes(d, tipo)) filas.add(campos(s.id, s.fecha, s.hora, s.cliente, origen(s)));
        return lista(filas);
    }

    private String listaLotes() {
        List<String> filas = new ArrayList<>();
        for (Servicio s : lotesDisponibles())
            if (filas.size() < 200) filas.add(campos(s.id, s.fecha + " " + s.hora + " " + origen(s) + " -> " + destino(s)));
        return lista(filas);
    }

    private String tomarLote(Map<String, String> q) {
        Dispositivo d = conductor(q.get("codconductor"));
        if (d == null) return "1|Conductor no registrado";
        Servicio s = servicio(q.getOrDefault("idServicio", ""));
        if (s == null || !s.lote) return "1|El servicio de lote no existe";
        return aceptar(d, s);
    }

    private String aceptar(Dispositivo d, Servicio s) {
        if (d.actual != null) return "1|Tiene un servicio en proceso. Finalice el servicio";
        boolean mio = s.conductor.equals(d.idconductor), libre = s.lote && s.conductor.isEmpty();
        if (s.estado != 1 || !(mio || libre))
            return !s.conductor.isEmpty() && !mio ? "1|El servicio fue tomado por otra unidad" : "1|El servicio ya no esta disponible";
        tomar(d, s);
        return "0";
    }

    /** RegServicio / RegServicioMSM: the driver's steps, see servidor.md "Service states". */
    private String paso(Map<String, String> q) {
        Dispositivo d = conductor(q.get("codconductor"));
        if (d == null) return "1|Conductor no registrado";
        Servicio s = servicio(q.getOrDefault("idServicio", ""));
        if (s == null) return "1|El servicio no existe";
        Integer paso = entONull(q.getOrDefault("idestServ", ""));
        if (paso == null) return "1|Estado de servicio no valido";
        if (paso == 7) return aceptar(d, s);
        if (!Long.valueOf(s.id).equals(d.actual)) return "1|El servicio no esta asignado a esta unidad";
        if (s.estado == 4 && paso != 4) return "1|El servicio fue anulado";
        switch (paso) {
            case 8: return mover(s, 15, 8);
            case 15: {
                String r = mover(s, 2, 15);
                if (r.equals("0")) s.inicio = ahora();
                return r;
            }
            case -2: return mover(s, 25, 2);
            case 2: case 25: {
                String r = mover(s, 10, 2, 25);
                if (r.equals("0")) s.fin = ahora();
                return r;
            }
            case 13: case 4: {
                if (s.estado != paso) return "1|El servicio esta en estado " + s.estado;
                if (paso == 13) s.estado = 14;   // confirmed: it goes to the history
                d.actual = null;
                unidad(d.idvehiculo).estado = 4;
                return "0";
            }
            default: return "1|Estado de servicio no valido: " + paso;
        }
    }

    private static String mover(Servicio s, int nuevo, int... desde) {
        for (int e : desde) if (s.estado == e) { s.estado = nuevo; return "0"; }
        return "1|El servicio esta en estado " + s.estado + " y no puede pasar a " + nuevo;
    }

    private String historial(Map<String, String> q) {
        Dispositivo d = conductor(q.get("codconductor"));
        List<String> filas = new ArrayList<>();
        if (d == null) return "";
        List<Servicio> hist = donde(s -> s.estado == 14 && s.conductor.equals(d.idconductor));
        hist.sort(Comparator.comparing(ServidorContumov::fechaOrdenable).reversed());   // newest first
        for (Servicio s : hist) filas.add(campos(s.id, s.id, s.fecha, s.hora, s.cliente, origen(s)));
        return lista(filas);
    }

    /** "dd/MM/yyyy" + "HH:mm" as "yyyyMMddHH:mm", for sorting. */
    private static String fechaOrdenable(Servicio s) {
        String[] f = s.fecha.split("/");
        return (f.length == 3 ? f[2] + f[1] + f[0] : s.fecha) + s.hora;
    }

    private double peajes(Servicio s) { return s.puntos.stream().mapToDouble(p -> p.peaje).sum(); }
    private double estacs(Servicio s) { return s.puntos.stream().mapToDouble(p -> p.estac).sum(); }
    private double espera(Servicio s) { return s.puntos.stream().mapToDouble(p -> p.espera).sum(); }
    private double aire(Servicio s) { return cargoAire * s.puntos.stream().filter(p -> "Yes".equalsIgnoreCase(p.aire)).count(); }
    private double subtotal(Servicio s) { return s.credito + peajes(s) + estacs(s) + aire(s) + espera(s) * tarifaEspera; }

    /** DetServicio (modo 0/2: 37 fields, modo 1: the 22-slot closing summary) and DetServicioMSM (24 fields). */
    private String detalle(Map<String, String> q, boolean mus) {
        Servicio s = servicio(q.getOrDefault("idServicio", ""));
        if (s == null) return "1|El servicio no existe";
        if (!mus && "1".equals(q.get("modo"))) {
            return campos(s.id, s.fecha, s.inicio, s.fin, dinero(s.contado), dinero(s.credito), dinero(s.adelanto),
                    dinero(subtotal(s)), dinero(peajes(s)), dinero(estacs(s)), dinero(aire(s)), cant(espera(s)),
                    dinero(espera(s) * tarifaEspera), "", "", "", "", "", "", "", "", "");
        }
        if (mus) {
            return campos(s.id, s.fecha, s.hora, s.cliente, "", "", "", "", "", "", "", "", s.observ, "",
                    dinero(s.credito), dinero(subtotal(s)), dinero(peajes(s)), cant(espera(s)),
                    dinero(espera(s) * tarifaEspera), s.vale, s.puntos.size(), s.mostrarObs, s.valeOblig, s.estado);
        }
        return campos(s.id, s.fecha, s.hora, s.cliente, s.pasajero, "", "", s.observ, dinero(s.contado),
                dinero(s.credito), dinero(s.adelanto), dinero(subtotal(s)), dinero(peajes(s)), dinero(estacs(s)),
                dinero(aire(s)), cant(espera(s)), dinero(espera(s) * tarifaEspera), s.vale, s.puntos.size(),
                s.mostrarObs, s.mostrarAdel, s.valeOblig, s.estado, s.km[0], s.km[1], s.km[2], s.km[3],
                s.tanque[0], s.tanque[1], s.tanque[2], s.tanque[3], s.seccionPago, s.tipDoc, s.serie, s.numDoc,
                s.docOblig, s.grupo);
    }

    /** DetMultDest (7 fields a point) and DetMultDestMSM (11 fields a point); the first is the origin. */
    private String puntos(Map<String, String> q, boolean mus) {
        Servicio s = servicio(q.getOrDefault("idservicio", ""));
        List<String> filas = new ArrayList<>();
        if (s != null) for (Punto p : s.puntos) filas.add(mus
                ? campos(p.id, p.pasajero, p.direccion, "", estSalida.getOrDefault(p.estSalida, ""), "", "",
                        dinero(p.peaje), "", "", cant(p.espera))
                : campos(p.id, p.direccion, "", dinero(p.peaje), dinero(p.estac), p.aire, cant(p.espera)));
        return lista(filas);
    }

    private Punto punto(Servicio s, String id) {
        for (Punto p : s.puntos) if (String.valueOf(p.id).equals(id.strip())) return p;
        return null;
    }

    private String estadoSalida(Map<String, String> q) {
        Servicio s = servicio(q.getOrDefault("idServicio", ""));
        if (s == null) return "1|El servicio no existe";
        Punto p = punto(s, q.getOrDefault("idPuntDest", ""));
        if (p == null) return "1|El punto no pertenece al servicio";
        String e = q.getOrDefault("idEstSalidaUser", "");
        if (!estSalida.containsKey(e)) return "1|Estado de salida no valido";
        p.estSalida = e;
        return "0";
    }

    /** RegIngDato3G / RegIngDatoMSM: one value of the service (tipdato, see servidor.md). */
    private String ingresarDato(Map<String, String> q) {
        Dispositivo d = conductor(q.get("codconductor"));
        if (d == null) return "1|Conductor no registrado";
        Servicio s = servicio(q.getOrDefault("idServicio", ""));
        if (s == null) return "1|El servicio no existe";
        if (!s.conductor.equals(d.idconductor)) return "1|El servicio no esta asignado a esta unidad";
        if (s.estado == 4) return "1|El servicio fue anulado";
        String tipo = q.getOrDefault("tipdato", ""), v = q.getOrDefault("dato", "").strip();
        switch (tipo) {
            case "1": case "2": case "3": case "4": {
                Punto p = punto(s, q.getOrDefault("idpuntdest", ""));
                if (p == null) return "1|El punto no pertenece al servicio";
                if (tipo.equals("3")) { p.aire = v.equalsIgnoreCase("Yes") ? "Yes" : ""; return "0"; }
                Double n = v.isEmpty() ? Double.valueOf(0) : numONull(v);
                if (n == null || n < 0) return "1|Ingrese un numero valido";
                if (tipo.equals("1")) p.peaje = n; else if (tipo.equals("2")) p.estac = n; else p.espera = n;
                return "0";
            }
            case "5": s.vale = v; return "0";
            case "6": case "7": case "8": {
                Integer tanque = entONull(q.getOrDefault("dato2", "0"));
                if (numONull(v) == null) return "1|Ingrese el kilometraje";
                if (tanque == null || tanque < 0 || tanque > 8) return "1|Nivel de tanque no valido";
                int i = Integer.parseInt(tipo) - 5;   // 1 start, 2 end, 3 return
                s.km[i] = v;
                s.tanque[i] = String.valueOf(tanque);
                Unidad u = unidad(d.idvehiculo);
                u.km = v;
                u.tanque = s.tanque[i];
                return "0";
            }
            case "12": {
                String t = q.getOrDefault("TipDocum", ""), se = q.getOrDefault("SerieDocum", "");
                if (!documentos.getOrDefault(t, List.of()).contains(se)) return "1|Tipo o serie de documento no valido";
                if (v.isEmpty()) return "1|Ingrese el numero de documento";
                s.tipDoc = t; s.serie = se; s.numDoc = v;
                return "0";
            }
            default: return "1|Tipo de dato no valido";
        }
    }

    private String tiposDocumento() {
        List<String> filas = new ArrayList<>();
        documentos.forEach((t, series) -> series.forEach(se -> filas.add(campos(t, se))));
        return lista(filas);
    }

    // ---------------------------------------------------------------- socket
    private void aceptarSockets() {
        while (!servidorSocket.isClosed()) {
            try {
                Socket s = servidorSocket.accept();
                Conexion c = new Conexion(s);
                conexiones.add(c);
                System.out.println("socket: conectado " + s.getRemoteSocketAddress());
                hilos.execute(() -> leer(c));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                if (!servidorSocket.isClosed()) System.out.println("socket: error " + e.getMessage());
            }
        }
    }

    private void leer(Conexion c) {
        StringBuilder pendiente = new StringBuilder();
        try (InputStream in = c.socket.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) >= 0; ) {
                pendiente.append(new String(b, 0, n, StandardCharsets.UTF_8));
                procesar(c, pendiente);
            }
        } catch (IOException e) {
            // closed by the device or by stop()
        } finally {
            conexiones.remove(c);
            try { c.socket.close(); } catch (IOException e) { }
            System.out.println("socket: desconectado " + (c.imei == null ? c.socket.getRemoteSocketAddress() : c.imei));
        }
    }

    /** The device writes without line ends, so several messages may come in one read: scan for them. */
    private void procesar(Conexion c, StringBuilder buf) {
        String t = buf.toString();
        int i = 0;
        while (true) {
            int m1 = t.indexOf("M|1|", i), m2 = t.indexOf("M|2|8", i), ka = t.indexOf("SERVCOM: alive", i);
            int sig = Integer.MAX_VALUE;
            for (int x : new int[] {m1, m2, ka}) if (x >= 0) sig = Math.min(sig, x);
            if (sig == Integer.MAX_VALUE) { i = t.length(); break; }
            if (sig == ka) {
                int fin = t.indexOf('\n', ka);
                if (fin < 0) { i = ka; break; }              // the rest of the line comes later
                System.out.println("socket: " + (c.imei == null ? "?" : c.imei) + " " + t.substring(ka, fin).strip());
                i = fin + 1;
            } else if (sig == m2) {
                System.out.println("socket: " + c.imei + " acepta el servicio (M|2|8)");
                i = m2 + 5;
            } else {
                int ini = m1 + 4, fin = ini;
                while (fin < t.length() && Character.isLetterOrDigit(t.charAt(fin))
                        && !t.startsWith("M|", fin) && !t.startsWith("SERVCOM", fin)) fin++;
                if (fin == ini) { i = m1; break; }            // the IMEI comes later
                identificar(c, t.substring(ini, fin));
                i = fin;
            }
        }
        buf.delete(0, i);
    }

    private void identificar(Conexion c, String imei) {
        for (Conexion o : conexiones) if (o != c && imei.equals(o.imei)) o.imei = null;   // the newest socket wins
        c.imei = imei;
        boolean conocido;
        synchronized (this) { conocido = dispositivos.containsKey(imei); }
        System.out.println("socket: M|1|" + imei + (conocido ? " registrado" : " no registrado"));
        enviar(c, conocido ? "0|0" : "0|1|Equipo no registrado (" + imei + ")");
    }

    /** One message, in its own write; 300 ms after the previous one to the same device. */
    private boolean enviar(Conexion c, String msg) {
        synchronized (c) {
            try {
                long espera = c.ultimo + 300 - System.currentTimeMillis();
                if (espera > 0) Thread.sleep(espera);
                OutputStream o = c.socket.getOutputStream();
                o.write(msg.getBytes(StandardCharsets.UTF_8));
                o.flush();
                c.ultimo = System.currentTimeMillis();
                return true;
            } catch (IOException | InterruptedException e) {
                return false;
            }
        }
    }

    /** The IMEIs of the devices connected now (identified by M|1|). */
    public List<String> conectados() {
        List<String> r = new ArrayList<>();
        for (Conexion c : conexiones) if (c.imei != null) r.add(c.imei);
        return r;
    }

    /** The GPS positions received on /servicio/RegPosicion.asp, oldest first, as their parameters. */
    public List<Map<String, String>> posiciones() { return List.copyOf(posiciones); }

    // ---------------------------------------------------------------- operator
    /** Does what a line typed on stdin does; returns what is printed for it. */
    public String operar(String linea) {
        String l = linea.strip();
        if (l.isEmpty()) return "";
        if (l.equals("ayuda") || l.equals("?")) return AYUDA;
        String[] p = l.split("\\s+");
        if (p[0].equalsIgnoreCase("estado")) {
            Integer n = p.length == 3 ? entONull(p[2]) : null;
            return n == null ? "uso: estado <idServicio> <N>" : cambiarEstado(p[1], n);
        }
        Integer alerta = l.startsWith("3|") ? entONull(l.substring(2)) : null;
        int enviados = 0;
        for (Conexion c : conexiones) {
            if (!enviar(c, l)) continue;
            enviados++;
            synchronized (this) {                           // default3g field 8 gives the last alert
                Dispositivo d = c.imei == null ? null : dispositivos.get(c.imei);
                if (d != null && alerta != null) d.alerta = alerta;
            }
        }
        return "enviado a " + enviados + " equipo(s): " + l;
    }

    private synchronized String cambiarEstado(String id, int n) {
        Servicio s = servicio(id);
        if (s == null) return "no existe el servicio " + id;
        Dispositivo d = null;
        for (Dispositivo x : dispositivos.values()) if (Long.valueOf(s.id).equals(x.actual)) d = x;
        s.estado = n;
        if (n == 13) {                                        // closing summary from the service's data
            if (s.inicio.isEmpty()) s.inicio = ahora();
            if (s.fin.isEmpty()) s.fin = ahora();
        }
        if (d != null && !ACTUALES.contains(n) && n != 4) {  // no longer the driver's current service
            d.actual = null;
            unidad(d.idvehiculo).estado = 4;
        } else if (d == null && ACTUALES.contains(n) && conductor(s.conductor) != null && conductor(s.conductor).actual == null) {
            tomar(conductor(s.conductor), s);
            s.estado = n;
        }
        return "servicio " + s.id + " en estado " + n + (s.conductor.isEmpty() ? "" : " (conductor " + s.conductor + ")");
    }
}
