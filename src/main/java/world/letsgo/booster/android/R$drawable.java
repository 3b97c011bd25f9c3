/*
 * Holds int identifiers of drawable resources as public static, non-final fields, following the
 * Android R-class convention. Because the fields are not final, javac does not copy the numbers
 * into calling code, and every reference reads the field at run time. Each name is a letter plus
 * an optional digit suffix. Sorted by value, the series runs drawable_a to z, A to Z, a0 to z0, A0
 * to Z0, a1 to z1, A1 to Z1, then a2 to l2, with each value higher than the one before, so no two
 * names share an identifier.
 */
package world.letsgo.booster.android;

public final class R$drawable {
    /**
     * The uppercase series starts where the lowercase one ends: drawable_A (2131230945) is one
     * above drawable_z (2131230944, further down). Steps are uneven, and drawable_B (2131230947)
     * is already two above A.
     */
    public static int drawable_A = 2131230945;
    /**
     * The uppercase 0 series opens at 2131231147, one above drawable_z0 (2131231146), and keeps
     * rising through drawable_Z0 (2131231353).
     */
    public static int drawable_A0 = 2131231147;
    /**
     * The uppercase 1 series opens at 2131231402, one above drawable_z1 (2131231401), and ends at
     * drawable_Z1 (2131231592).
     */
    public static int drawable_A1 = 2131231402;
    public static int drawable_B = 2131230947;
    public static int drawable_B0 = 2131231148;
    public static int drawable_B1 = 2131231405;
    public static int drawable_C = 2131230948;
    public static int drawable_C0 = 2131231150;
    public static int drawable_C1 = 2131231407;
    public static int drawable_D = 2131230949;
    public static int drawable_D0 = 2131231269;
    public static int drawable_D1 = 2131231409;
    /**
     * Gaps vary in size: drawable_D is 2131230949 and drawable_E is 2131230959, ten apart. Adding
     * a fixed offset to one identifier therefore does not give the next name's value.
     */
    public static int drawable_E = 2131230959;
    public static int drawable_E0 = 2131231270;
    public static int drawable_E1 = 2131231414;
    public static int drawable_F = 2131230960;
    public static int drawable_F0 = 2131231271;
    public static int drawable_F1 = 2131231415;
    public static int drawable_G = 2131230961;
    public static int drawable_G0 = 2131231272;
    public static int drawable_G1 = 2131231416;
    public static int drawable_H = 2131230962;
    public static int drawable_H0 = 2131231273;
    public static int drawable_H1 = 2131231417;
    public static int drawable_I = 2131230964;
    public static int drawable_I0 = 2131231274;
    /**
     * drawable_I1 (2131231570) is 153 above drawable_H1 (2131231417), the widest step in the
     * uppercase 1 series.
     */
    public static int drawable_I1 = 2131231570;
    public static int drawable_J = 2131230966;
    public static int drawable_J0 = 2131231275;
    public static int drawable_J1 = 2131231574;
    public static int drawable_K = 2131230967;
    public static int drawable_K0 = 2131231276;
    public static int drawable_K1 = 2131231575;
    public static int drawable_L = 2131230968;
    public static int drawable_L0 = 2131231277;
    public static int drawable_L1 = 2131231576;
    public static int drawable_M = 2131230969;
    public static int drawable_M0 = 2131231278;
    public static int drawable_M1 = 2131231577;
    public static int drawable_N = 2131230970;
    public static int drawable_N0 = 2131231281;
    public static int drawable_N1 = 2131231580;
    public static int drawable_O = 2131230971;
    public static int drawable_O0 = 2131231282;
    public static int drawable_O1 = 2131231581;
    /**
     * drawable_P (2131231052) is 81 above drawable_O (2131230971), the widest step among the plain
     * uppercase names.
     */
    public static int drawable_P = 2131231052;
    public static int drawable_P0 = 2131231283;
    public static int drawable_P1 = 2131231582;
    public static int drawable_Q = 2131231053;
    public static int drawable_Q0 = 2131231284;
    public static int drawable_Q1 = 2131231583;
    public static int drawable_R = 2131231056;
    public static int drawable_R0 = 2131231285;
    public static int drawable_R1 = 2131231584;
    public static int drawable_S = 2131231060;
    public static int drawable_S0 = 2131231286;
    public static int drawable_S1 = 2131231585;
    public static int drawable_T = 2131231062;
    public static int drawable_T0 = 2131231298;
    public static int drawable_T1 = 2131231586;
    public static int drawable_U = 2131231063;
    public static int drawable_U0 = 2131231311;
    public static int drawable_U1 = 2131231587;
    public static int drawable_V = 2131231070;
    public static int drawable_V0 = 2131231312;
    public static int drawable_V1 = 2131231588;
    public static int drawable_W = 2131231071;
    public static int drawable_W0 = 2131231313;
    public static int drawable_W1 = 2131231589;
    public static int drawable_X = 2131231072;
    public static int drawable_X0 = 2131231351;
    public static int drawable_X1 = 2131231590;
    public static int drawable_Y = 2131231074;
    public static int drawable_Y0 = 2131231352;
    public static int drawable_Y1 = 2131231591;
    public static int drawable_Z = 2131231075;
    public static int drawable_Z0 = 2131231353;
    public static int drawable_Z1 = 2131231592;
    /**
     * The lowest identifier in the class, 2131230878, opens the plain lowercase series, which ends
     * at drawable_z (2131230944).
     */
    public static int drawable_a = 2131230878;
    /**
     * The lowercase 0 series starts at 2131231080, five above drawable_Z (2131231075), and ends at
     * drawable_z0 (2131231146).
     */
    public static int drawable_a0 = 2131231080;
    /**
     * The lowercase 1 series starts at 2131231354, one above drawable_Z0 (2131231353).
     */
    public static int drawable_a1 = 2131231354;
    /**
     * The 2 series exists only for letters a to l. drawable_a2 (2131231593) follows drawable_Z1
     * (2131231592), and drawable_l2 (2131231608) is the highest identifier in the class.
     */
    public static int drawable_a2 = 2131231593;
    public static int drawable_b = 2131230879;
    public static int drawable_b0 = 2131231081;
    public static int drawable_b1 = 2131231356;
    public static int drawable_b2 = 2131231595;
    public static int drawable_c = 2131230880;
    public static int drawable_c0 = 2131231082;
    public static int drawable_c1 = 2131231357;
    public static int drawable_c2 = 2131231596;
    public static int drawable_d = 2131230881;
    public static int drawable_d0 = 2131231095;
    public static int drawable_d1 = 2131231358;
    public static int drawable_d2 = 2131231597;
    public static int drawable_e = 2131230884;
    public static int drawable_e0 = 2131231096;
    public static int drawable_e1 = 2131231359;
    public static int drawable_e2 = 2131231600;
    public static int drawable_f = 2131230885;
    public static int drawable_f0 = 2131231097;
    public static int drawable_f1 = 2131231368;
    public static int drawable_f2 = 2131231601;
    public static int drawable_g = 2131230886;
    public static int drawable_g0 = 2131231099;
    public static int drawable_g1 = 2131231374;
    public static int drawable_g2 = 2131231602;
    public static int drawable_h = 2131230888;
    public static int drawable_h0 = 2131231121;
    public static int drawable_h1 = 2131231375;
    public static int drawable_h2 = 2131231603;
    public static int drawable_i = 2131230891;
    public static int drawable_i0 = 2131231123;
    public static int drawable_i1 = 2131231376;
    public static int drawable_i2 = 2131231604;
    public static int drawable_j = 2131230893;
    public static int drawable_j0 = 2131231124;
    public static int drawable_j1 = 2131231379;
    public static int drawable_j2 = 2131231606;
    public static int drawable_k = 2131230894;
    public static int drawable_k0 = 2131231125;
    public static int drawable_k1 = 2131231380;
    public static int drawable_k2 = 2131231607;
    public static int drawable_l = 2131230895;
    public static int drawable_l0 = 2131231126;
    public static int drawable_l1 = 2131231381;
    public static int drawable_l2 = 2131231608;
    /**
     * From drawable_m onward each letter has only the plain, 0 and 1 forms, so code that names
     * something like drawable_m2 will not compile.
     */
    public static int drawable_m = 2131230896;
    public static int drawable_m0 = 2131231127;
    public static int drawable_m1 = 2131231382;
    public static int drawable_n = 2131230897;
    public static int drawable_n0 = 2131231128;
    public static int drawable_n1 = 2131231383;
    public static int drawable_o = 2131230898;
    public static int drawable_o0 = 2131231129;
    public static int drawable_o1 = 2131231384;
    public static int drawable_p = 2131230900;
    public static int drawable_p0 = 2131231130;
    public static int drawable_p1 = 2131231385;
    public static int drawable_q = 2131230901;
    public static int drawable_q0 = 2131231131;
    public static int drawable_q1 = 2131231386;
    public static int drawable_r = 2131230902;
    public static int drawable_r0 = 2131231134;
    public static int drawable_r1 = 2131231387;
    public static int drawable_s = 2131230903;
    public static int drawable_s0 = 2131231135;
    public static int drawable_s1 = 2131231388;
    public static int drawable_t = 2131230913;
    public static int drawable_t0 = 2131231139;
    public static int drawable_t1 = 2131231392;
    public static int drawable_u = 2131230914;
    public static int drawable_u0 = 2131231141;
    public static int drawable_u1 = 2131231393;
    public static int drawable_v = 2131230916;
    public static int drawable_v0 = 2131231142;
    public static int drawable_v1 = 2131231397;
    public static int drawable_w = 2131230919;
    public static int drawable_w0 = 2131231143;
    public static int drawable_w1 = 2131231398;
    public static int drawable_x = 2131230922;
    public static int drawable_x0 = 2131231144;
    public static int drawable_x1 = 2131231399;
    public static int drawable_y = 2131230943;
    public static int drawable_y0 = 2131231145;
    public static int drawable_y1 = 2131231400;
    public static int drawable_z = 2131230944;
    public static int drawable_z0 = 2131231146;
    public static int drawable_z1 = 2131231401;
}
