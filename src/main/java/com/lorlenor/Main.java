package com.lorlenor;

import com.binance.connector.client.WebSocketStreamClient;
import com.binance.connector.client.enums.DefaultUrls;
import com.binance.connector.client.impl.WebSocketStreamClientImpl;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class Main {
    public static void main(String[] args) {


        //herramientas creadas para trabajar en diferentes punteros para crear los eventos. se usaron atomicreference, para ctualiza la moneda de validacion.
        // se usuo atomic iteger para no duplicar la informacion de eventos dentro del algoritmo y tambien poder medir el tiempo.
        AtomicReference<Double> moneda = new AtomicReference<>(10.0);
        AtomicReference<Double> ganancia = new AtomicReference<>(0.0);
        AtomicReference<Double> precioCompra = new AtomicReference<>(0.0);
        AtomicReference<Double> precioVenta = new AtomicReference<>(0.0);
        AtomicBoolean estadoCompra = new AtomicBoolean(false);
        List<Integer> ejeDia = new ArrayList<>();
        List<Integer> ejeHora = new ArrayList<>();
        List<Double> precioHora = new ArrayList<>();
        List<Integer> lx =new ArrayList<>();
        List<Double> ly =new ArrayList<>();

        AtomicInteger minuto= new AtomicInteger();
        AtomicInteger hora= new AtomicInteger();
        AtomicInteger dia= new AtomicInteger();
        WebSocketStreamClient wsStreamClient = new WebSocketStreamClientImpl(System.getProperty("stream.url", DefaultUrls.WS_URL));


        // se crea el evento con la api  de la cual propocionan datos, con un enlace websocket. donde el evento retorna cuando se actualiza.
        wsStreamClient.aggTradeStream("btcusdt",((event)->{
            //declara variable que tendra la hora actual. tming de evaluacion para medir la hora
            LocalTime horaActual= LocalTime.now();
            // Only the first trade of each new minute is used, and later trades in the same minute
            // are skipped. Since minuto starts at 0, a start during minute 0 waits until minute 1.
            if (minuto.get() != horaActual.getMinute()) {

                // se convierte el evento a jsonobjecto para seleccionar por metodo la cantidad y el precio
                JSONObject jsonObject = new JSONObject(event);
                String price = jsonObject.getString("p");
                String quantity = jsonObject.getString("q");
                String data = horaActual.format(DateTimeFormatter.ofPattern("HH:mm:ss")) +
                        "\t" + price +
                        "\t" + quantity + "\n";

                System.out.println("Saldo: "+ moneda);
                System.out.print(data);

                minuto.set(horaActual.getMinute());

                // minute 0 closes the window of minutes 51..59, so it counts as 60
                lx.add(horaActual.getMinute() == 0 ? 60 : horaActual.getMinute());
                ly.add(Double.parseDouble(price));


                // Runs only on minutes 0, 10, 20… The sample for this minute was added just above,
                // so ly is never empty when pendiente reads it. The lists are cleared at the end,
                // so each window holds at most ten prices, one per minute.
                if (horaActual.getMinute() % 10 == 0) {


                    // se aplica la funcion de la rectal pendiente
                    // funcion que devuelve la interpretacion del algoritmo al quye se conectaran los posteriores. si es positivo, negativo o neutral.
                    // //estados del algoritmo
                    /***
                     * cuando en positivo la persona decide comprar y manteneerlo hasta que se detecte que el la frecuencia entre el precio se vuelve negativo la persona decide vender.
                     */
                    double m=pendiente(lx,ly);


                            //  este if sirve para evaluar si el flujo positivo esta en aumento para despues vender cuando ya se vuelva negativo y seguramente este estancado o en descenso.

                    if (m > 0.5 && !estadoCompra.get()) {

                        //este if:: si la pendiente es positiva, y no compramos aun. compramos
                        precioCompra.set(Double.parseDouble(price));
                        estadoCompra.set(true);
                        System.out.println(" precio compra" +precioCompra.get());


                    }else if(estadoCompra.get() && m > 0.1){

                        //esperando a que se vuelva negativo
                        /// si se compro y la pendiente es positiva, esperamos
                        System.out.println("esperando que cambie a positivo o negativo");



                    }else if(ly.size() > 5 && estadoCompra.get()){

                        // This is reached only while holding, once the slope is at most 0.1 and
                        // more than five samples exist.
                        precioVenta.set(Double.parseDouble(price));
                        // This is a ratio rather than a difference. Buying at 100 and selling at
                        // 105 gives 1.05.
                        ganancia.set(precioVenta.get() / precioCompra.get() );
                        // The balance compounds, so a ratio of 1.05 turns 10 into 10.5.
                        moneda.set(ganancia.get() * moneda.get());
                        estadoCompra.set(false);
                        System.out.println("se vendio a precio de"+precioVenta.get()+" con ganancia de: "+ganancia.get());
                    }else{
                        //a iniciar el proceso
                        System.out.println("iniciando el sistema");
                    }
                    //TODO 2: necesitamos con esos datos entrenar un modelo que sea capaz de predicir la tendencia en 10 minutos (o cualquier otra cantidad de minutos)
                    // h(x) = mx + c

                    // esto tiene  que regresar una funcion
                    Double preciofuturomax= ecuacion(m,lx.get(lx.size()-1)+10,lx ,ly,true);
                    Double preciofuturomin= ecuacion(m,lx.get(lx.size()-1)+10,lx ,ly,false);

                    System.out.println("maximo="+preciofuturomax+" Minimo="+preciofuturomin);


                    if(hora.get()!= horaActual.getHour()){
                        // cambio de hora metro
                        ejeHora.add(horaActual.getHour());
                        // This must run before ly is cleared below, or the hourly average would be
                        // 0.
                        precioHora.add(  ly.stream().mapToDouble(valor -> valor).average().orElse(0));
                        hora.set(horaActual.getHour());


                        // Date.getDay returns the weekday from 0 to 6, not the day of the month.
                        if(dia.get() !=new Date().getDay()){
                            //cambio de dia
                            ejeDia.add(new Date().getDay());
                            dia.set(new Date().getDay());

                        }
                    }
                   // limpiamos la lista de minutos y precios
                    lx.clear();
                    ly.clear();
                }
            }

        }));

    }


    /**
     * esta funcion sirve para sacar la tendencia de curba actual. (se antecede que el punto inicial de x es el menor siempre)
     *
     * procedio para saber por qué cifras se configurarar para entrenara el algoritmo
     * procedio para saber cuando es una buena oportunidad para comprar o vender*
     *
     * @param lx lista de valores x
     * @param ly lista de valores y
     * @return la pendiente de la ecuacion de una recta. el regreso de los valores es cuando es positivo y es negativo nos esta dando una relacion entre ambos flujos.
     */
     private static double  pendiente(List<Integer> lx, List<Double> ly){
        Double promedioy= ly.stream().mapToDouble(valor -> valor).average().orElse(0);
        // Each endpoint is pulled halfway to the mean price, so the slope is half the raw endpoint
        // slope. For example, ly=[100,104,108] at x=1..3 has mean 104, y1=102 and y2=106, giving a
        // slope of 4/2=2.
        Double y1= (ly.get(0) +promedioy)/2;
        Integer x1= lx.get(0);
        Integer x2=lx.get(lx.size()-1);
        Double y2= (ly.get(ly.size()-1) +promedioy)/2;
        // If the first and last x are equal, such as with a single sample, this is 0 and the
        // double division gives NaN or Infinity rather than throwing.
        double vx= x2-x1;
        double vy=y2-y1;
        return vy/vx;
    }

    private static Double ecuacion(double m, int x, List<Integer> lx, List<Double> ly, boolean esMaximo) {

         // The mean is truncated, so minutes 1..10 average 5.5 and become 5.
         int promediox= (int)lx.stream().mapToInt(valor -> valor).average().orElse(0);

        if(esMaximo) {
            // This is a line with slope m through (promediox, highest price). For example, m=2,
            // x=20, promediox=5 and max 110 give 140.
            return m * x - (m * promediox) + Collections.max(ly);
        }else {
            return m * x - (m * promediox) + Collections.min(ly);
        }
    }
}
